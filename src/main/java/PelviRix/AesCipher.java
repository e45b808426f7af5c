/*
 * Wraps a CipherEngine behind setters and operation calls, turning each checked ComponentException
 * from the engine into an unchecked CipherRuntimeException. The constructor builds the engine with
 * this object as its event handler, then pushes a fixed set of defaults while the engine's
 * initializing flag is raised. Byte arrays given to setIV, setKey and setInput are cloned before
 * they reach the engine, so later edits to the caller's array are not seen by the engine. Error
 * and progress callbacks from the engine are passed on to the optional listener.
 */
package PelviRix;

public class AesCipher implements CipherEventHandler
{
	private CipherEngine engine = null;
	private CipherEventListener listener = null;

	public AesCipher() {
		this(null);
	}

	public AesCipher(CipherEventListener eventsListener) {
		this(eventsListener, null);
	}

	/**
	 * A ComponentException thrown by any of the default setters is caught and ignored, so
	 * construction does not fail on it. The initializing flag is cleared once the block ends.
	 */
	public AesCipher(CipherEventListener eventsListener, Object eventsSource) {
		this.listener = eventsListener;
		try {
			// When no eventsSource is given, this wrapper itself is passed as the source, so the
			// engine never receives a null source here.
			this.engine = new CipherEngine(this, eventsSource == null ? this : eventsSource);
			this.engine.initializing = true;
			this.engine.setUseHex(false);
			this.engine.setCipherMode(0);
			this.engine.setPassword("");
			this.engine.setIV(new byte[0]);
			this.engine.setKey(new byte[0]);
			this.engine.setInput(new byte[0]);
			this.engine.setSalt("");
			this.engine.setHashAlgorithm("");
			this.engine.setUseSalt(false);
			this.engine.setPaddingMode(0);
			this.engine.setOverwrite(false);
		} catch (ComponentException ex)
		{
		}
		this.engine.initializing = false;
	}

	public void setCipherMode(int value)
	{
		try {
			this.engine.setCipherMode(value);
		} catch (ComponentException ex) {
			throw new CipherRuntimeException(ex);
		}
	}

	/**
	 * Names are matched without regard to case and map to 0 for CBC through 9 for XTS, e.g. "gcm"
	 * becomes setCipherMode(6). A null or unknown name ends as a CipherRuntimeException.
	 */
	public void setCipherModeName(String value)
	{
		try
		{
			if (value == null)
				throw new ComponentException("The Enum string value can't be null.");
			if (value.equalsIgnoreCase("CBC"))
				setCipherMode(0); else if (value.equalsIgnoreCase("ECB"))
				setCipherMode(1); else if (value.equalsIgnoreCase("OFB"))
				setCipherMode(2); else if (value.equalsIgnoreCase("CFB"))
				setCipherMode(3); else if (value.equalsIgnoreCase("CTS"))
				setCipherMode(4); else if (value.equalsIgnoreCase("8OFB"))
				setCipherMode(5); else if (value.equalsIgnoreCase("GCM"))
				setCipherMode(6); else if (value.equalsIgnoreCase("8CFB"))
				setCipherMode(7); else if (value.equalsIgnoreCase("CTR"))
				setCipherMode(8); else if (value.equalsIgnoreCase("XTS"))
				setCipherMode(9); else
				throw new ComponentException("The Enum string value '" + value + "' is invalid.");
		}
		catch (ComponentException ex) {
			throw new CipherRuntimeException(ex);
		}
	}

	public void setIV(byte[] value)
	{
		try {
			// A null value is passed on as null. Any other array is cloned first.
			this.engine.setIV(value != null ? value.clone() : null);
		} catch (ComponentException ex) {
			throw new CipherRuntimeException(ex);
		}
	}

	public void setKey(byte[] value)
	{
		try {
			this.engine.setKey(value != null ? value.clone() : null);
		} catch (ComponentException ex) {
			throw new CipherRuntimeException(ex);
		}
	}

	public void setInput(byte[] value)
	{
		try {
			this.engine.setInput(value != null ? value.clone() : null);
		} catch (ComponentException ex) {
			throw new CipherRuntimeException(ex);
		}
	}

	public void setInputRange(byte[] buffer, int index, int count)
	{
		try
		{
			this.engine.setInput(ByteUtil.copyRange(buffer, index, count));
		} catch (ComponentException ex) {
			throw new CipherRuntimeException(ex);
		}
	}

	public void setInputString(String value)
	{
		try
		{
			// The string is encoded with the engine's encoding at the time of this call. Changing
			// the encoding later does not re-encode input that is already set.
			this.engine.setInput(ByteUtil.getBytes(value, this.engine.getEncoding()));
		} catch (ComponentException ex) {
			throw new CipherRuntimeException(ex);
		}
	}

	/**
	 * The engine's output array is returned as is, without the clone that the setters apply.
	 */
	public byte[] getEncrypted()
	{
		return this.engine.getOutput();
	}

	public void setPaddingMode(int value)
	{
		try {
			this.engine.setPaddingMode(value);
		} catch (ComponentException ex) {
			throw new CipherRuntimeException(ex);
		}
	}

	/**
	 * Matching ignores case: PKCS7 is 0, ZEROS 1, NONE 2, ANSIX923 3 and ISO10126 4. For example,
	 * "none" selects padding mode 2.
	 */
	public void setPaddingName(String value)
	{
		try
		{
			if (value == null)
				throw new ComponentException("The Enum string value can't be null.");
			if (value.equalsIgnoreCase("PKCS7"))
				setPaddingMode(0); else if (value.equalsIgnoreCase("ZEROS"))
				setPaddingMode(1); else if (value.equalsIgnoreCase("NONE"))
				setPaddingMode(2); else if (value.equalsIgnoreCase("ANSIX923"))
				setPaddingMode(3); else if (value.equalsIgnoreCase("ISO10126"))
				setPaddingMode(4); else
				throw new ComponentException("The Enum string value '" + value + "' is invalid.");
		}
		catch (ComponentException ex) {
			throw new CipherRuntimeException(ex);
		}
	}

	public String getDecrypted(String charset)
	{
		try {
			return this.engine.getDecrypted(charset);
		} catch (ComponentException ex) {
			throw new CipherRuntimeException(ex);
		}
	}

	public void reset()
	{
		try {
			this.engine.reset();
		} catch (ComponentException ex) {
			throw new CipherRuntimeException(ex);
		}
	}

	/**
	 * Passes buffer and autoFlush straight to the engine and returns the engine's bytes unchanged.
	 * finishBlock does the same for the last block.
	 */
	public byte[] updateBlock(byte[] buffer, boolean autoFlush)
	{
		try {
			return this.engine.updateBlock(buffer, autoFlush);
		} catch (ComponentException ex) {
			throw new CipherRuntimeException(ex);
		}
	}

	public void finish()
	{
		try {
			this.engine.finish();
		} catch (ComponentException ex) {
			throw new CipherRuntimeException(ex);
		}
	}

	public byte[] finishBlock(byte[] buffer, boolean autoFlush)
	{
		try {
			return this.engine.finishBlock(buffer, autoFlush);
		} catch (ComponentException ex) {
			throw new CipherRuntimeException(ex);
		}
	}

	/**
	 * With no listener, engine events are dropped silently.
	 */
	@Override
	public void onError(int errorCode, String action)
	{
		if (this.listener != null)
			this.listener.onError(errorCode, action);
	}

	@Override
	public void onProgress(long position, int totalSize)
	{
		if (this.listener != null)
			this.listener.onProgress(position, totalSize);
	}
}
