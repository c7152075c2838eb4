// Reads a payment notice from the bank on standard input, checks it, settles its bill,
// prints the orders still unsettled, and logs out.
// java -cp target/classes examples/Example.java localhost:<port> <key file> <BranchID> <CoNo> <Pwd>
import cmb.netpayment.Security;
import cmb.netpayment.Settle;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Example {
	public static void main(String[] args) throws Exception {
		// Only the first line is read, decoded as GB2312, the charset whose bytes the bank's
		// signature covers.
		String notice = new BufferedReader(new InputStreamReader(System.in, "GB2312")).readLine();
		if (!new Security(args[1]).checkInfoFromBank(notice)) {
			System.out.println("The notice can't be trusted: " + notice);
			return;
		}
		// Cuts at the last '&', dropping the trailing signature field.
		System.out.println("Notice checked: " + notice.substring(0, notice.lastIndexOf('&')));

		Settle settle = new Settle();
		settle.testit(); // the stand-in bank speaks plain HTTP
		report(settle, "SetOptions", settle.SetOptions(args[0]));
		report(settle, "LoginC", settle.LoginC(args[2], args[3], args[4]));
		report(settle, "SettleOrder", settle.SettleOrder(field(notice, "BillNo"), field(notice, "RefNo")));
		StringBuffer orders = new StringBuffer();
		report(settle, "QueryUnsettledOrder", settle.QueryUnsettledOrder(orders));
		System.out.print(orders);
		report(settle, "Logout", settle.Logout());
	}

	private static void report(Settle settle, String call, int code) {
		System.out.println(call + ": " + code + " " + settle.GetLastErr(code));
	}

	/**
	 * Value of the first name=value pair. Matching "name=" stops BillNo from matching a longer
	 * name. A missing field gives "".
	 */
	private static String field(String notice, String name) {
		for (String pair : notice.split("&"))
			if (pair.startsWith(name + "="))
				return pair.substring(name.length() + 1);
		return "";
	}
}
