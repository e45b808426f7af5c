/*
 * A callback contract for parsed document events. Elements, attributes, namespaces, text,
 * whitespace, CDATA, comments, entities, instructions, value lists and errors each arrive through
 * their own method.
 */
package PelviRix;

public interface ResourceEventListener
{
	void onText(String text);

	void onComment(String text);

	void onStartElement(String prefix, String name, String namespace, boolean empty);

	void onCData(String text);

	void onError(int code, String message);

	void onValues(String name, String[] values);

	void onWhitespace(String text);

	void onEntity(String text);

	void onInstruction(String text);

	void onAttribute(String name, String value);

	void onEndElement(String prefix, String name, String namespace, boolean empty);

	void onNamespace(String prefix, String uri);

}
