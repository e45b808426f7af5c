package PelviRix;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FilterQueryBuilderTest {
	static FilterQueryBuilder builder(String sql) throws Exception {
		SqlStatement statement = SqlStatement.parse(sql);
		FilterQueryBuilder builder = new FilterQueryBuilder(statement, TableInfo.find(statement.getTableName()), statement.getType());
		builder.setAccountSid("AC1");
		return builder;
	}

	static String error(String sql) {
		return assertThrows(ConfigException.class, () -> builder(sql).buildQuery()).getMessage();
	}

	@Test
	void apiSchemaHoldsTheTwilioTablesAndViews() throws Exception {
		assertTrue(ApiSchema.forTwilio().getRows().stream().anyMatch(row -> row[0].equals("TABLE") && row[2].equals("Messages")));
		assertTrue(ApiSchema.forTwilio().getRows().stream().anyMatch(row -> row[0].equals("VIEW") && row[2].equals("Alerts")));
	}

	@Test
	void sidFilterPicksTheMostSpecificTemplate() throws Exception {
		assertEquals("2010-04-01/Accounts/AC1/Messages/SM1.json?PageSize=1000", builder("SELECT * FROM Messages WHERE Sid = 'SM1'").buildQuery());
		assertEquals("2010-04-01/Conferences/CF%201/Participants/CA1.json?PageSize=1000", builder("SELECT * FROM ConferenceParticipants WHERE ConferenceSid = 'CF 1' AND CallSid = 'CA1'").buildQuery().replace("Accounts/AC1/", ""));
		assertTrue(error("SELECT * FROM CallEvents").contains("CallSid"));
		assertTrue(error("SELECT * FROM Nowhere").contains("Nowhere"));
	}

	@Test
	void conditionsTheUrlCantCarryAreLeftForTheRows() throws Exception {
		FilterQueryBuilder builder = builder("SELECT * FROM Messages WHERE Body = 'x' AND (Sid = 'a' OR Sid = 'b') AND Sid IN ('a') AND Status IS NULL");
		assertEquals("2010-04-01/Accounts/AC1/Messages.json?PageSize=1000", builder.buildQuery());
		assertEquals(4, builder.getWhereClauses().size());
		builder = builder("SELECT * FROM IncomingPhoneNumbers WHERE Category = 'Local' AND Sid = 'PN1'");
		assertEquals("2010-04-01/Accounts/AC1/IncomingPhoneNumbers/Local.json?PageSize=1000", builder.buildQuery());
		assertEquals(1, builder.getWhereClauses().size());
		FilterQueryBuilder lists = builder("SELECT * FROM Messages WHERE Body IN ('one', 'three', 'nine') AND Body NOT IN ('one', 'three') AND Body IN (NULL, 'two')");
		lists.buildQuery();
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			for (String body : new String[] { "one", "two", "three" }) {
				assertEquals(!body.equals("two"), lists.getWhereClauses().get(0).getExpression().matches(new JSONObject().put("body", body)));
				assertEquals(body.equals("two"), lists.getWhereClauses().get(1).getExpression().matches(new JSONObject().put("body", body)));
				assertEquals(body.equals("two"), lists.getWhereClauses().get(2).getExpression().matches(new JSONObject().put("body", body)));
			}
		});
	}

	@Test
	void likeWithoutPercentOnAvailablePhoneNumbersBecomesAWildcard() throws Exception {
		assertEquals("2010-04-01/Accounts/AC1/AvailablePhoneNumbers/US/Toll*Free.json?PageSize=1000", builder("SELECT * FROM AvailablePhoneNumbers WHERE IsoCountry = 'US' AND Category LIKE 'Toll_Free'").buildQuery());
		assertTrue(error("SELECT * FROM AvailablePhoneNumbers WHERE IsoCountry = 'US' AND Category LIKE 'Loc%'").contains("category"));
	}

	@Test
	void limitSetsThePageSizeWithinItsBounds() throws Exception {
		assertEquals("2010-04-01/Accounts/AC1/Messages.json?PageSize=2", builder("SELECT * FROM Messages LIMIT 2").buildQuery());
		assertEquals("v2/Services?PageSize=100", builder("SELECT * FROM VerificationServices LIMIT 500").buildQuery());
		FilterQueryBuilder builder = builder("SELECT * FROM Messages");
		builder.setPageSize(1001);
		assertThrows(ConfigException.class, builder::buildQuery);
	}

	@Test
	void writesNeedTheirPathColumnsAndSendTheRestAsParameters() throws Exception {
		assertTrue(error("INSERT INTO ServiceLists (UniqueName) VALUES ('x')").contains("servicesid"));
		FilterQueryBuilder builder = builder("INSERT INTO ServiceLists (ServiceSid, UniqueName) VALUES ('IS1', 'x')");
		assertEquals("v1/Services/IS1/Lists", builder.buildQuery());
		assertEquals("x", builder.getParams().get("uniquename"));
		builder = builder("UPDATE Messages SET Body = 'it''s' WHERE Sid = 'SM1'");
		assertEquals("2010-04-01/Accounts/AC1/Messages/SM1.json", builder.buildQuery());
		assertEquals("it's", builder.getParams().get("body"));
		assertEquals("2010-04-01/Accounts/AC1/Messages/SM1.json", builder("DELETE FROM Messages WHERE Sid = 'SM1'").buildQuery());
		assertTrue(error("UPDATE Messages SET Body = 'x' WHERE Body = 'y'").contains("sid"));
	}
}
