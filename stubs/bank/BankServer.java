// Stands in for the bank's payment server, which can't be had here: a small server that keeps
// its merchants, sessions and orders in memory, for the tests and for trying Settle by hand.
// Start: java stubs/bank/BankServer.java <port> <public key file> <BranchID>:<CoNo>:<Pwd> [more merchants]
package bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BankServer implements HttpHandler {
	static class Merchant {
		String branchID, coNo, pwd;
	}

	static class Session {
		String serialNo;
		Merchant merchant;
	}

	static class Order {
		Merchant merchant;
		String date, billNo, refNo, state = "Unsettled", settleDate = "";
		BigDecimal amount, settled = BigDecimal.ZERO, refunded = BigDecimal.ZERO;

		String record() {
			return date + "\t" + billNo + "\t" + amount + "\t" + state + "\t" + settleDate + "\t"
					+ settled + "\t" + refNo + "\n";
		}
	}

	static class Refund {
		Merchant merchant;
		String date, billNo, desc;
		BigDecimal amount;

		String record() {
			return date + "\t" + billNo + "\t" + amount + "\t" + desc + "\n";
		}
	}

	private final List<Merchant> merchants = new ArrayList<Merchant>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final List<Order> orders = new ArrayList<Order>();
	private final List<Refund> refunds = new ArrayList<Refund>();
	private final Signature signer;
	private int lastNo;

	public BankServer(String keyFile, String... merchantArgs) throws Exception {
		for (String arg : merchantArgs) {
			String[] parts = arg.split(":");
			Merchant m = new Merchant();
			m.branchID = parts[0];
			m.coNo = parts[1];
			m.pwd = parts[2];
			merchants.add(m);
		}
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Files.write(Paths.get(keyFile), pair.getPublic().getEncoded());
		signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(pair.getPrivate());
	}

	// Listens on 127.0.0.1; port 0 takes a free port.
	public static HttpServer start(int port, String keyFile, String... merchants) throws Exception {
		// Without it each small reply waits out Nagle's delay (about 40 ms).
		System.setProperty("sun.net.httpserver.nodelay", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/NetPayment/BaseHttp.dll", new BankServer(keyFile, merchants));
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
		System.out.println("Bank stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
			body.write(buf, 0, n);
		// Settle posts its fields as they are, not URL-encoded, in GB2312.
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.toString("GB2312").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String reply;
		try {
			reply = answer(exchange.getRequestURI().getRawQuery(), fields,
					exchange.getRemoteAddress().getAddress().getHostAddress());
		} catch (Exception e) {
			reply = "N" + e.getMessage() + "\n";
		}
		byte[] bytes = reply.getBytes("GB2312");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=GB2312");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String answer(String command, Map<String, String> f, String ip) throws Exception {
		if ("DirectEnter".equals(command)) {
			Session s = new Session();
			String clientNo = next();
			s.serialNo = next();
			sessions.put(clientNo, s);
			return "Y\n" + clientNo + "\n" + s.serialNo + "\n";
		}
		if ("Pay".equals(command))
			return pay(f);
		Session s = sessions.get(f.get("ClientNo"));
		if (s == null || !s.serialNo.equals(f.get("SerialNo"))
				|| (s.merchant == null && !"DirectLogonC".equals(command)))
			return "R\n";
		Merchant m = s.merchant;
		if ("DirectLogonC".equals(command)) {
			for (Merchant each : merchants)
				if (each.branchID.equals(f.get("BranchID")) && each.coNo.equals(f.get("CoNo"))
						&& each.pwd.equals(f.get("Pwd"))) {
					// A new login ends the merchant's earlier session.
					sessions.values().remove(find(each));
					s.merchant = each;
					return "Y\n";
				}
			throw new Exception("Wrong BranchID, CoNo or Pwd");
		}
		if ("DirectExit".equals(command)) {
			sessions.remove(f.get("ClientNo"));
			return "Y\n";
		}
		if ("DirectSettleOrder".equals(command) || "DirectSettlePartOrder".equals(command)) {
			Order o = null;
			for (Order each : orders)
				if (each.merchant == m && each.state.equals("Unsettled") && each.refNo.equals(f.get("RefNo"))
						&& each.billNo.equals(f.get("BillNo")))
					o = each;
			if (o == null)
				throw new Exception("No unsettled order with that BillNo and RefNo");
			if (f.containsKey("PartAmount")) {
				BigDecimal part = new BigDecimal(f.get("PartAmount"));
				if (part.signum() <= 0 || part.compareTo(o.amount) > 0)
					throw new Exception("PartAmount must be above 0 and no more than " + o.amount);
				o.settled = part;
				o.state = "Settled";
			} else if ("Y".equals(f.get("Validate"))) {
				o.settled = o.amount;
				o.state = "Settled";
			} else if ("N".equals(f.get("Validate"))) {
				o.state = "Cancelled";
			} else
				throw new Exception("Validate must be Y or N");
			o.settleDate = today();
			return "Y\n";
		}
		if ("DirectRefund".equals(command)) {
			Order o = order(m, f.get("Date"), f.get("BillNo"));
			if (o == null || !o.state.equals("Settled"))
				throw new Exception("No settled order with that Date and BillNo");
			if (!sha1(s.serialNo + ip + f.get("ClientNo") + m.branchID + m.coNo + f.get("Date") + f.get("BillNo")
					+ f.get("Amount") + f.get("Desc")).equals(f.get("Vcode")))
				throw new Exception("Wrong Vcode");
			Refund r = new Refund();
			r.amount = new BigDecimal(f.get("Amount"));
			BigDecimal left = o.settled.subtract(o.refunded);
			if (r.amount.signum() <= 0 || r.amount.compareTo(left) > 0)
				throw new Exception("Amount must be above 0 and no more than " + left);
			o.refunded = o.refunded.add(r.amount);
			r.merchant = m;
			r.date = today();
			r.billNo = o.billNo;
			r.desc = f.get("Desc");
			refunds.add(r);
			return "Y\n";
		}
		if ("DirectQuerySingleOrder".equals(command)) {
			// CoNo "Full" looks across every merchant of the session's branch.
			for (Order o : orders)
				if (("Full".equals(f.get("CoNo")) ? o.merchant.branchID.equals(m.branchID) : o.merchant == m)
						&& o.date.equals(f.get("Date")) && o.billNo.equals(f.get("BillNo")))
					return "Y\n" + o.record();
			throw new Exception("No such order");
		}
		// Settled orders by bill date, or by settle date with Type=1; refunds by refund date.
		String begin = f.get("BeginDate"), end = f.get("EndDate");
		List<String> unsettled = new ArrayList<String>(), settled = new ArrayList<String>();
		for (Order o : orders)
			if (o.merchant == m && o.state.equals("Unsettled"))
				unsettled.add(o.record());
			else if (o.merchant == m && o.state.equals("Settled")
					&& between("1".equals(f.get("Type")) ? o.settleDate : o.date, begin, end))
				settled.add(o.record());
		List<String> refunded = new ArrayList<String>();
		for (Refund r : refunds)
			if (r.merchant == m && between(r.date, begin, end))
				refunded.add(r.record());
		if ("DirectQueryUnsettledOrder".equals(command))
			return all(unsettled);
		if ("DirectQueryUnsettledOrderByPage".equals(command))
			return page(unsettled, f);
		if ("DirectQuerySettledOrder".equals(command))
			return all(settled);
		if ("DirectQuerySettledOrderByPage".equals(command))
			return page(settled, f);
		if ("DirectQueryRefundByDate".equals(command))
			return page(refunded, f);
		throw new Exception("Unknown command " + command);
	}

	// The customer pays at the bank: records an unsettled order and answers the signed notice.
	private String pay(Map<String, String> f) throws Exception {
		Order o = new Order();
		for (Merchant each : merchants)
			if (each.branchID.equals(f.get("BranchID")) && each.coNo.equals(f.get("CoNo")))
				o.merchant = each;
		if (o.merchant == null)
			throw new Exception("No such merchant");
		o.billNo = f.get("BillNo");
		o.date = f.get("Date");
		o.amount = new BigDecimal(f.get("Amount"));
		if (order(o.merchant, o.date, o.billNo) != null)
			throw new Exception("Bill already paid");
		o.refNo = next();
		orders.add(o);
		String notice = "CoNo=" + o.merchant.coNo + "&BillNo=" + o.billNo + "&Amount=" + o.amount + "&Date="
				+ o.date + "&RefNo=" + o.refNo;
		signer.update(notice.getBytes("GB2312"));
		StringBuilder signed = new StringBuilder(notice + "&signature=");
		for (byte b : signer.sign())
			signed.append(b & 0xff).append('|');
		return signed.append('\n').toString();
	}

	// The merchant's order with that bill date and number; Pay keeps them unique.
	private Order order(Merchant m, String date, String billNo) {
		for (Order o : orders)
			if (o.merchant == m && o.date.equals(date) && o.billNo.equals(billNo))
				return o;
		return null;
	}

	private Session find(Merchant m) {
		for (Session s : sessions.values())
			if (s.merchant == m)
				return s;
		return null;
	}

	private static String all(List<String> records) {
		StringBuilder reply = new StringBuilder("Y\n" + records.size() + "\n");
		for (String r : records)
			reply.append(r);
		return reply.toString();
	}

	// A page of count records from pos (empty: the first), after the next pos and Y if more follow.
	private static String page(List<String> records, Map<String, String> f) {
		int pos = f.get("pos").length() == 0 ? 0 : Integer.parseInt(f.get("pos"));
		int end = Math.max(pos, Math.min(records.size(), pos + Integer.parseInt(f.get("count"))));
		StringBuilder reply = new StringBuilder("Y\n" + end + "\n" + (end < records.size() ? "Y" : "N") + "\n");
		for (int i = pos; i < end; i++)
			reply.append(records.get(i));
		return reply.toString();
	}

	private static boolean between(String date, String begin, String end) {
		return begin != null && end != null && date.compareTo(begin) >= 0 && date.compareTo(end) <= 0;
	}

	// The lowercase SHA1 hex of the text's GB2312 bytes.
	private static String sha1(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA1").digest(text.getBytes("GB2312")))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	private static String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	private String next() {
		return String.format("%08d", ++lastNo);
	}
}
