/*
 * Pins the validator rules by example: Email rejects "a@b" and "partner@", Pass rejects three
 * characters and spaces, phone rejects dashes, Name accepts Cyrillic with a hyphen and digit but
 * not two letters, and Country gives 2 for "UA" and 0 for unknown codes.
 */
package su.prineno.app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidatorTest {

	@Test
	public void emailPasswordPhoneAndNameRules() {
		assertTrue(Validator.Email("partner@example.com"));
		assertFalse(Validator.Email("partner@"));
		assertFalse(Validator.Email("a@b"));
		assertTrue(Validator.Pass("secret12"));
		assertFalse(Validator.Pass("abc"));
		assertFalse(Validator.Pass("pass word"));
		assertTrue(Validator.phone("+380441234567"));
		assertFalse(Validator.phone("12-34-56"));
		assertTrue(Validator.Name("Мойка-1"));
		assertFalse(Validator.Name("AB"));
		assertEquals(0, Validator.Country("R1"));
		assertEquals(0, Validator.Country("ZZ"));
		assertEquals(2, Validator.Country("UA"));
	}
}
