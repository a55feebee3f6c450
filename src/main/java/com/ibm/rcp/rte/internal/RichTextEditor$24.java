package com.ibm.rcp.rte.internal;

final class RichTextEditor$24 extends Thread {
	
		private final int milliSeconds;		
		private final boolean[] exit;
	
		RichTextEditor$24(int i, boolean[] aflag){
			milliSeconds = i;
			exit = aflag;
		}

		/**
		 * Sets exit[0] after the delay, even if the sleep is interrupted, so a waiting loop always
		 * stops.
		 */
		public void run(){
			try{
				Thread.sleep(milliSeconds);
			}
			catch(Exception _ex) { }
			exit[0] = true;
		}
}
