package PelviRix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FunctionsTest {
	EvalContext context = new EvalContext();

	@Test
	void charLengthCountsCharactersOrBytes() throws Exception {
		CharLengthFunction charLength = new CharLengthFunction();
		assertEquals(5, charLength.evaluate(this.context, new Object[] { "héllo" }));
		assertEquals(3, charLength.evaluate(this.context, new Object[] { new byte[3] }));
		assertEquals(2, charLength.evaluate(this.context, new Object[] { 42 }));
		assertNull(charLength.evaluate(this.context, new Object[] { null }));
		assertEquals("You must set one parameter.", assertThrows(ConfigException.class, () -> charLength.evaluate(this.context, new Object[] { "a", "b" })).getMessage());
	}

	@Test
	void locateFindsTheTextFromAPosition() throws Exception {
		LocateFunction locate = new LocateFunction();
		assertEquals("7", locate.evaluate(this.context, new Object[] { "hello world", "o", "5" }));
		assertEquals("4", locate.evaluate(this.context, new Object[] { "hello world", "o" }));
		assertEquals("-1", locate.evaluate(this.context, new Object[] { "hello", "z", "99" }));
		assertEquals("You must set at least one parameter.", assertThrows(ConfigException.class, () -> locate.evaluate(this.context, new Object[] { "hello world" })).getMessage());
	}
}
