package PelviRix;

public abstract interface ResourceEventListener
{
	public abstract void onText(String text);

	public abstract void onComment(String text);

	public abstract void onStartElement(String prefix, String name, String namespace, boolean empty);

	public abstract void onCData(String text);

	public abstract void onError(int code, String message);

	public abstract void onValues(String name, String[] values);

	public abstract void onWhitespace(String text);

	public abstract void onEntity(String text);

	public abstract void onInstruction(String text);

	public abstract void onAttribute(String name, String value);

	public abstract void onEndElement(String prefix, String name, String namespace, boolean empty);

	public abstract void onNamespace(String prefix, String uri);

}
