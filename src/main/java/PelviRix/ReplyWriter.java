/*
 * A reply of type 2 that writes its id and type through the given WriteContext.
 */
package PelviRix;

class ReplyWriter extends ReplyBase
{
	public ReplyWriter()
	{
		this.type = 2;
	}

	@Override
	public void writeTo(WriteContext wc)
			throws ComponentException
	{
		wc.writeReply(this.id, this.type);
	}
}
