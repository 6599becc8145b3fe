package com.selnono.ipc;

/** Same as {@link java.util.zip.DeflaterOutputStream} but with flushing.
 */
public class DeflationOutputStream extends java.util.zip.DeflaterOutputStream 
{

	/**
	 * The level is kept because flush() switches the deflater to NO_COMPRESSION and must put this
	 * level back afterwards.
	 */
	public DeflationOutputStream( java.io.OutputStream out, int level, boolean nowrap, int bufferSize)
	{
	  super(out, new java.util.zip.Deflater(level, nowrap), bufferSize);
	  _compressionLevel = level;
	}


	public void flush() throws java.io.IOException
	{
	  // Once the deflater has finished there is nothing left to drain, so flush is skipped.
	  if (!this.def.finished())
	  {
	    // Empty input makes deflate() only drain data already buffered in the deflater.
	    def.setInput(EMPTYBYTEARRAY, 0, 0);
		 // change compression level to no compression so that all remaining data
		 // is deflated
		 def.setLevel(java.util.zip.Deflater.NO_COMPRESSION);
	    deflate();
		 // restore level so that later calls still work
		 def.setLevel(_compressionLevel);
	    // This deflate call with the restored level lets the level change take effect before the
	    // stream is flushed.
	    deflate();
	    super.flush();
	  }
   }

   private static final byte[] EMPTYBYTEARRAY = new byte[0];
   int _compressionLevel;


}
