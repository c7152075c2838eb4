/*
 * Drives Settle against an in-memory BankServer, started on a free port before each test and
 * stopped after it, so orders and sessions never carry over between tests. Helpers pay bills
 * through the server's Pay command to get RefNos, log a merchant in, and build a fixed mix of
 * settled, part-settled, cancelled and other merchants' orders. Each test then checks Settle's
 * integer return codes, its GetLastErr texts, the tab-separated records it appends to caller
 * buffers, and the paging state behind PageReset and m_bIsLastPage.
 */
package cmb.netpayment;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import bank.BankServer;

public class SettleTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer bank;
	private String server;

	@Before
	public void startBank() throws Exception {
		// Port 0 takes a free port, and the server writes its new public key to bank.pub. Two
		// merchants share branch 0755 and one sits in 0571, which the branch-wide single-order
		// query relies on.
		bank = BankServer.start(0, folder.newFile("bank.pub").getPath(),
				"0755:000001:111111", "0755:000002:222222", "0571:000003:333333");
		// SetOptions takes host:port with no scheme.
		server = "localhost:" + bank.getAddress().getPort();
	}

	@After
	public void stopBank() {
		bank.stop(0);
	}

	/**
	 * Every setup step must return 0, so a broken setup fails here rather than in the code under
	 * test.
	 */
	private Settle login(String branchID, String coNo, String pwd) {
		Settle settle = new Settle();
		settle.testit();
		assertEquals(0, settle.SetOptions(server));
		assertEquals(0, settle.LoginC(branchID, coNo, pwd));
		return settle;
	}

	// Pays a bill of merchant 0755/000001 at the stand-in and returns the notice's RefNo.
	private String pay(String billNo, String date, String amount) throws Exception {
		return pay("0755", "000001", billNo, date, amount);
	}

	/**
	 * Posts raw GB2312 fields, not URL-encoded, as the server parses them. It reads the one-line
	 * signed notice and keeps the digits between "&RefNo=" and the next '&';
	 * "…&Date=20261201&RefNo=00000003&signature=…" gives "00000003".
	 */
	private String pay(String branchID, String coNo, String billNo, String date, String amount) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + server + "/NetPayment/BaseHttp.dll?Pay")
				.openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("BranchID=" + branchID + "&CoNo=" + coNo + "&BillNo=" + billNo + "&Date=" + date
				+ "&Amount=" + amount).getBytes("GB2312"));
		String notice = new BufferedReader(new InputStreamReader(c.getInputStream(), "GB2312")).readLine();
		return notice.replaceFirst(".*&RefNo=(\\d+)&.*", "$1");
	}

	/**
	 * Settle dates and refund dates are the server's current date, so expected records are built
	 * from this.
	 */
	private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

	// B1 (20261101) and B2 (20261201) settled, B3 unsettled, B4 cancelled, and other merchants' orders.
	private Settle settledOrders() throws Exception {
		// RefNos come from the server's counter, which also numbers sessions, so they are not
		// consecutive per order.
		String b1 = pay("B1", "20261101", "10.00"), b2 = pay("B2", "20261201", "20.00");
		pay("B3", "20261201", "30.00");
		String b4 = pay("B4", "20261201", "40.00");
		String x = pay("0755", "000002", "X", "20261201", "50.00");
		pay("0571", "000003", "Z", "20261201", "60.00");
		// Merchant 000002 is logged in before 000001, so the session returned at the end is still
		// live.
		Settle other = login("0755", "000002", "222222");
		assertEquals(0, other.SettleOrder("X", x));
		assertEquals(0, other.RefundOrder("20261201", "X", "1.00", "other", "127.0.0.1"));
		Settle settle = login("0755", "000001", "111111");
		assertEquals(0, settle.SettleOrder("B1", b1));
		assertEquals(0, settle.SettlePartOrder("B2", b2, "15.00"));
		assertEquals(0, settle.CancelOrder("B4", b4));
		return settle;
	}

	/**
	 * An empty buffer counts 0 lines; "".split("\n") would give one empty element.
	 */
	private static int lines(StringBuffer records) {
		return records.length() == 0 ? 0 : records.toString().split("\n").length;
	}

	@Test
	public void logsInAndOut() {
		Settle settle = new Settle();
		settle.testit();
		// An empty server gives 6, and Logout before any login gives 3.
		assertEquals(6, settle.SetOptions(""));
		assertEquals(0, settle.SetOptions(server));
		assertEquals(3, settle.Logout());
		// An empty CoNo gives 6, a wrong password gives 4, and GetLastErr puts "Login failed: "
		// before the server's message. A second LoginC on a logged-in object gives 2.
		assertEquals(6, settle.LoginC("0755", "", "111111"));
		assertEquals(4, settle.LoginC("0755", "000001", "wrong"));
		assertEquals("Login failed: Wrong BranchID, CoNo or Pwd", settle.GetLastErr(4));
		assertEquals(0, settle.LoginC("0755", "000001", "111111"));
		assertEquals(2, settle.LoginC("0755", "000001", "111111"));
		assertEquals(0, settle.Logout());
		assertEquals(3, settle.Logout());
	}

	@Test
	public void settlesPartSettlesAndCancels() throws Exception {
		String settled = pay("B1", "20261201", "10.00"), part = pay("B2", "20261201", "20.00");
		String cancelled = pay("B3", "20261201", "30.00"), left = pay("B4", "20261201", "40.00");
		Settle settle = login("0755", "000001", "111111");
		// The server matches BillNo and RefNo together, so B1 with B4's RefNo gives 11.
		assertEquals(11, settle.SettleOrder("B1", left));
		assertEquals(0, settle.SettleOrder("B1", settled));
		// A zero or non-numeric part amount gives 6.
		assertEquals(6, settle.SettlePartOrder("B2", part, "0"));
		assertEquals(6, settle.SettlePartOrder("B2", part, "abc"));
		assertEquals(0, settle.SettlePartOrder("B2", part, "5.00"));
		assertEquals(0, settle.CancelOrder("B3", cancelled));
		StringBuffer unsettled = new StringBuffer();
		assertEquals(0, settle.QueryUnsettledOrder0(unsettled));
		// After settle, part-settle and cancel, only B4 is left. Its record has an empty settle
		// date and 0 settled, and ends with its RefNo.
		assertEquals("20261201\tB4\t40.00\tUnsettled\t\t0\t" + left + "\n", unsettled.toString());
	}

	@Test
	public void queriesUnsettledOrdersWholeAndByPage() throws Exception {
		// 101 orders overflow one 100-record page, and merchant 000002's X must not appear.
		for (int i = 0; i < 101; i++)
			pay("B" + i, "20261201", "1.00");
		pay("0755", "000002", "X", "20261201", "1.00");
		Settle settle = login("0755", "000001", "111111");
		StringBuffer all = new StringBuffer(), once = new StringBuffer();
		assertEquals(0, settle.QueryUnsettledOrder(all));
		assertEquals(101, lines(all));
		assertFalse(all.toString().contains("\tX\t"));
		assertEquals(0, settle.QueryUnsettledOrder0(once));
		assertEquals(all.toString(), once.toString());

		// PageReset starts paging from the first record. The buffer is cleared because each paged
		// call appends.
		settle.PageReset();
		StringBuffer page = new StringBuffer();
		assertEquals(0, settle.QueryUnsettledOrderByPage(100, page));
		assertEquals(100, lines(page));
		// The server answered Y (more follow), so the flag is false; after the one-record second
		// page it is true.
		assertFalse(settle.m_bIsLastPage);
		page.setLength(0);
		assertEquals(0, settle.QueryUnsettledOrderByPage(100, page));
		assertTrue(page.toString().startsWith("20261201\tB100\t"));
		assertEquals(1, lines(page));
		assertTrue(settle.m_bIsLastPage);
	}

	@Test
	public void logsInAgainWhenAnotherLoginEndedTheSession() throws Exception {
		String refNo = pay("B1", "20261201", "10.00");
		pay("B2", "20261201", "10.00");
		// The second login ends the first session, and the first object's relogin then ends the
		// second's. Both calls still succeed, so Settle must log in again when the server answers
		// that the session is gone. Only B2 is left unsettled.
		Settle first = login("0755", "000001", "111111"), second = login("0755", "000001", "111111");
		assertEquals(0, first.SettleOrder("B1", refNo));
		StringBuffer byPages = new StringBuffer(), once = new StringBuffer();
		assertEquals(0, second.QueryUnsettledOrder(byPages));
		assertEquals(0, first.QueryUnsettledOrder0(once));
		assertEquals(1, lines(byPages));
		assertEquals(byPages.toString(), once.toString());
	}

	@Test(timeout = 10000)
	public void givesUpOnASilentServer() throws Exception {
		// Backlog 1 and no accept(), so nothing is ever read or answered. SetTimeout(1000, 1000)
		// lets LoginC give 1 well inside the 10-second JUnit limit.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try {
			Settle settle = new Settle();
			settle.testit();
			settle.SetTimeout(1000, 1000);
			settle.SetOptions("localhost:" + silent.getLocalPort());
			assertEquals(1, settle.LoginC("0755", "000001", "111111"));
		} finally {
			silent.close();
		}
	}

	// The login reply stops short of its length and the server waits: that is no login.
	@Test(timeout = 10000)
	public void failsOnAReplyCutShort() throws Exception {
		HttpServer half = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		half.createContext("/", exchange -> {
			// DirectEnter gets its whole 6-byte reply and is closed. Later requests are promised
			// 100 bytes but get only "Y\n", and the exchange stays open until the read timeout.
			boolean enter = exchange.getRequestURI().getQuery().equals("DirectEnter");
			exchange.sendResponseHeaders(200, enter ? 6 : 100);
			exchange.getResponseBody().write((enter ? "Y\n1\n2\n" : "Y\n").getBytes());
			exchange.getResponseBody().flush();
			if (enter)
				exchange.close();
		});
		half.start();
		try {
			Settle settle = new Settle();
			settle.testit();
			settle.SetTimeout(1000, 1000);
			settle.SetOptions("localhost:" + half.getAddress().getPort());
			assertEquals(4, settle.LoginC("0755", "000001", "111111"));
		} finally {
			half.stop(0);
		}
	}

	@Test
	public void refundsUpToWhatIsLeft() throws Exception {
		Settle settle = settledOrders();
		// B2 was settled for 15.00, so after 10.00 only 5.00 can be refunded, and 5.01 gives 13.
		assertEquals(0, settle.RefundOrder("20261201", "B2", "10.00", "broken", "127.0.0.1"));
		assertEquals(13, settle.RefundOrder("20261201", "B2", "5.01", "broken", "127.0.0.1"));
		assertEquals("Can't do refund for this order: Amount must be above 0 and no more than 5.00",
				settle.GetLastErr(13));
		assertEquals(13, settle.RefundOrder("20261201", "B2", "5.00", "broken", "10.1.2.3"));
		assertEquals("Can't do refund for this order: Wrong Vcode", settle.GetLastErr(13));
		assertEquals(0, settle.RefundOrder("20261201", "B2", "5.00", "broken", "127.0.0.1"));
		assertEquals("Success", settle.GetLastErr(0));
	}

	@Test
	public void queriesSettledOrdersByBillDate() throws Exception {
		Settle settle = settledOrders();
		StringBuffer all = new StringBuffer(), once = new StringBuffer(), page = new StringBuffer();
		assertEquals(0, settle.QuerySettledOrder("20261201", "20261231", all));
		// Only B2 has a December bill date: B1 is dated November and X belongs to another
		// merchant. The comparison stops before the RefNo.
		assertEquals("20261201\tB2\t20.00\tSettled\t" + today + "\t15.00\t", all.substring(0, all.lastIndexOf("\t") + 1));
		assertEquals(1, lines(all));
		assertEquals(0, settle.QuerySettledOrder0("20261201", "20261231", once));
		assertEquals(all.toString(), once.toString());

		settle.PageReset();
		// With one record per page over November to December, the first page holds B1. The second
		// call appends B2 to the same buffer, giving 2 lines.
		assertEquals(0, settle.QuerySettledOrderByPage("20261101", "20261201", 1, page));
		assertTrue(page.toString().startsWith("20261101\tB1\t"));
		assertFalse(settle.m_bIsLastPage);
		assertEquals(0, settle.QuerySettledOrderByPage("20261101", "20261201", 1, page));
		assertEquals(2, lines(page));
		assertTrue(settle.m_bIsLastPage);
	}

	@Test
	public void queriesSettledOrdersBySettleDate() throws Exception {
		Settle settle = settledOrders();
		StringBuffer all = new StringBuffer(), none = new StringBuffer(), range = new StringBuffer();
		StringBuffer page = new StringBuffer();
		// B1 and B2 were settled today, so both match today's settle date; a range in 2000 matches
		// none.
		assertEquals(0, settle.QueryTransact(today, all));
		assertEquals(2, lines(all));
		assertTrue(all.toString().contains("\tB1\t") && all.toString().contains("\tB2\t"));
		assertEquals(0, settle.QuerySettledOrderBySettleDate("20000101", "20001231", none));
		assertEquals(0, none.length());
		assertEquals(0, settle.QuerySettledOrderBySettleDate("20000101", today, range));
		assertEquals(all.toString(), range.toString());

		// Both page through settled orders by settle date, from one position.
		settle.PageReset();
		assertEquals(0, settle.QueryTransactByPage(today, 1, page));
		assertFalse(settle.m_bIsLastPage);
		assertEquals(0, settle.QuerySettledOrderBySettleDateByPage(today, today, 1, page));
		assertTrue(settle.m_bIsLastPage);
		// Two one-record pages appended in turn equal the whole-day result.
		assertEquals(all.toString(), page.toString());
	}

	@Test
	public void queriesASingleOrder() throws Exception {
		Settle settle = settledOrders();
		StringBuffer order = new StringBuffer();
		// A wrong bill date, or another merchant's bill, gives 12.
		assertEquals(0, settle.QuerySingleOrder("20261201", "B3", order));
		assertTrue(order.toString().startsWith("20261201\tB3\t30.00\tUnsettled\t"));
		assertEquals(12, settle.QuerySingleOrder("20261101", "B3", order));
		assertEquals(12, settle.QuerySingleOrder("20261201", "X", order));
		// Another login ends this session first: the repeated call still looks across the branch.
		login("0755", "000001", "111111");
		order.setLength(0);
		// X belongs to merchant 000002 in the same branch 0755, so it is found. Z is in branch
		// 0571, so it gives 12.
		assertEquals(0, settle.QuerySingleOrderSpecial("20261201", "X", order));
		assertTrue(order.toString().startsWith("20261201\tX\t50.00\tSettled\t"));
		assertEquals(12, settle.QuerySingleOrderSpecial("20261201", "Z", order));
	}

	@Test
	public void queriesRefundsByDate() throws Exception {
		Settle settle = settledOrders();
		// B1 was settled for 10.00, so 4.00 and then 6.00 use it all. Both refunds are dated
		// today, not on the bill date.
		assertEquals(0, settle.RefundOrder("20261101", "B1", "4.00", "broken", "127.0.0.1"));
		assertEquals(0, settle.RefundOrder("20261101", "B1", "6.00", "late", "127.0.0.1"));
		StringBuffer all = new StringBuffer(), none = new StringBuffer(), page = new StringBuffer();
		assertEquals(0, settle.QueryRefundByDate(today, today, all));
		assertEquals(today + "\tB1\t4.00\tbroken\n" + today + "\tB1\t6.00\tlate\n", all.toString());
		assertEquals(0, settle.QueryRefundByDate("20000101", "20001231", none));
		assertEquals(0, none.length());

		settle.PageReset();
		assertEquals(0, settle.QueryRefundByDatePage(today, today, 1, page));
		assertEquals(today + "\tB1\t4.00\tbroken\n", page.toString());
		assertFalse(settle.m_bIsLastPage);
		// The server's code checks no date format, so the expected 16 for a seven-digit date rests
		// on Settle's own check.
		assertEquals(16, settle.QueryRefundByDatePage("2026121", today, 1, page));
		assertEquals("Can't get refund data: Invalid Date format", settle.GetLastErr(16));
	}
}
