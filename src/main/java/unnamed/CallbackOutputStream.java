/*
 * Collects written bytes in memory and, on the first flush or close, stores them in the owner
 * Callback's result field and calls its onResult; any later flush or close does nothing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class CallbackOutputStream extends ByteArrayOutputStream {	


		private Callback owner = null;
		private int flushesLeft = 1;
		
		CallbackOutputStream(Callback c) {
			owner = c;
		}
		
		
		public final void flush() throws IOException {
			if (flushesLeft <= 0) return;
			flushesLeft--;
			
			super.flush();
			// Returnerer resultatet direkte til kallstedet
			owner.result = super.toByteArray();
			owner.onResult();
		}
		
		public final void close() throws IOException {
			if (flushesLeft <= 0) return;	
			super.close();
			flush();
	
		}


}
