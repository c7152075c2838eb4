/*
 * Handles a merchant session with a payment web service over HTTPS, or plain HTTP after testit.
 * SetOptions stores the root server. LoginC resolves the working host, gets a client number and
 * serial number from DirectEnter, then posts the credentials to DirectLogonC. After login, each
 * operation posts GB2312-encoded form data with the client and serial numbers through DoPostCmd
 * and branches on the reply's first character: 'Y' succeeds, 'N' carries error text, and 'R'
 * triggers a fresh login followed by a retry. Methods return integer codes that index
 * szStatusInfo, and GetLastErr joins that text with the detail kept in m_strErrMsg. Paged queries
 * keep their cursor in m_strLastPos and m_bIsLastPage between calls.
 */
package cmb.netpayment;

import cmb.MerchantCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Vector;

public class Settle
{
	/**
	 * Each code's value is also the index of its message in szStatusInfo, so the constructor must
	 * add the messages in exactly this order.
	 */
	private final static int INET_SUCCESS = 0;
	private final static int INET_COMMUNICATION_FAILURE = 1;
	private final static int INET_ALREADY_LOGIN = 2;
	private final static int INET_NOT_LOGIN = 3;
	private final static int INET_LOGIN_FAILURE = 4;
	private final static int INET_LOGOUT_FAILURE = 5;
	private final static int INET_INPUTPARA_ERROR = 6;
	private final static int INET_CANNOT_QUERYONEORDER = 7;
	private final static int INET_CANNOT_QUERYSETTLEDORDER = 8;
	private final static int INET_CANNOT_QUERYCOUNT = 9;
	private final static int INET_CANNOT_QUERYUNSETTLEDORDER = 10;
	private final static int INET_CANNOT_SETTLEORDER = 11;
	private final static int INET_CANNOT_QUERYSINGLEORDER = 12;
	private final static int INET_CANNOT_REFUNDORDER = 13;
	private final static int INET_CANNOT_FIND_PUBLICKEYFILE = 14;
	private final static int INET_MESSAGE_UNTRUTHFUL = 15;
	private final static int INET_CANNOT_QUERYREFUND = 16;
	private final static int INET_UNKOWN_FAILURE = 17;

	/**
	 * Status messages indexed by the INET_ codes; GetLastErr reads them with elementAt.
	 */
	private Vector szStatusInfo;

	// flags
	private boolean m_bHttps = true;

	/**
	 * Server name given to SetOptions; LoginC passes it to GetServerName to find the host actually
	 * used.
	 */
	private String m_strRootServer = new String();

	/**
	 * Host that every request URL is built on; LoginC sets it from GetServerName before any other
	 * request.
	 */
	private String m_strHttpServer = new String();

	/**
	 * Set by SetOptions to "443" when m_bHttps is true and "80" otherwise.
	 */
	private String m_strPort;

	/**
	 * Ends in '?', so the command name appended to it becomes the query string, e.g.
	 * "NetPayment/BaseHttp.dll?DirectEnter".
	 */
	private String m_strPath = "NetPayment/BaseHttp.dll?";

	/**
	 * True only between a successful LoginC and a successful Logout; the 'R' handlers clear it
	 * first so that LoginC does not stop with INET_ALREADY_LOGIN.
	 */
	private boolean m_bLogin;

	/**
	 * Session number from the DirectEnter reply; it is posted with every later request, together
	 * with m_strSerialNo.
	 */
	private String m_strClientNo;

	private String m_strSerialNo;

	/**
	 * Branch, merchant number and password are kept after login so that an 'R' reply can log in
	 * again without the caller's help. m_strBranchID stays null until the first successful login.
	 */
	private String m_strBranchID;

	private String m_strCoNo;

	private String m_strPwd;

	private String m_strProxyIP = new String();

	private char m_szStatusBuf[];

	/**
	 * Detail for the last failure, taken from the server's 'N' text or set locally. Most public
	 * methods reset it to empty on entry, so read it through GetLastErr before the next call.
	 */
	private String m_strErrMsg = new String();

	/**
	 * Set by PageQuery from the more-pages flag; true once the server reports that no further page
	 * follows.
	 */
	public boolean m_bIsLastPage;

	/**
	 * Paging cursor sent as "pos" by PageQuery and replaced by the position in each 'Y' reply;
	 * empty asks for the first page.
	 */
	private String m_strLastPos;

	/**
	 * Connect and read timeouts in milliseconds, applied to each new connection; they stay 0 until
	 * SetTimeout runs, and URLConnection treats 0 as no time limit.
	 */
	private int m_connectTimeout;

	private int m_readTimeout;

	/**
	 * Call before walking a new result set; concatPages does so first, so its first request sends
	 * an empty pos.
	 */
	public void PageReset()
	{
		m_bIsLastPage = false;
		m_strLastPos = "";
	}

	/**
	 * Messages are added in the same order as the INET_ constants, which is what lets
	 * elementAt(code) pick the matching text.
	 */
	public Settle()
	{
		m_bLogin = false;
		m_strClientNo = new String();
		m_strSerialNo = new String();
		m_strCoNo = new String();
		m_strPwd = new String();

		// init
		szStatusInfo = new Vector();
		szStatusInfo.addElement("Success");
		szStatusInfo.addElement("Communication failed");
		szStatusInfo.addElement("You have already loged in");
		szStatusInfo.addElement("You have not loged in");
		szStatusInfo.addElement("Login failed");
		szStatusInfo.addElement("Logout failed");
		szStatusInfo.addElement("Inputed parameters are not correct");
		szStatusInfo.addElement("Can't query this order bill");
		szStatusInfo.addElement("Can't get settled orders");
		szStatusInfo.addElement("Can't get the count of unsettled order");
		szStatusInfo.addElement("Can't get unsettled orders");
		szStatusInfo.addElement("Can't settle or cancel this order bill");
		szStatusInfo.addElement("Can't get single order");
		szStatusInfo.addElement("Can't do refund for this order");
		szStatusInfo.addElement("Can't find public key file");
		szStatusInfo.addElement("This message can NOT be trusted");
		szStatusInfo.addElement("Can't get refund data");
		szStatusInfo.addElement("Some unknown error");

	}

	/**
	 * Only connections opened after this call use the new values.
	 */
	public void SetTimeout(int connectTimeoutInMilliseconds,int readTimeoutInMilliseconds)
	{
		m_connectTimeout = connectTimeoutInMilliseconds;
		m_readTimeout = readTimeoutInMilliseconds;
	}

	/**
	 * Sends a request with the given method, or GET when type is empty (GetCookieInfo passes ""),
	 * and returns the body decoded as GB2312. Any exception prints a stack trace and yields "",
	 * which callers treat as a communication failure.
	 */
	private String ContactServer(String strURL, String type)
	{
		HttpURLConnection conn;

		try
		{
			if (type.length() == 0)
			{
				type = "GET";
			}
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(m_connectTimeout);
			conn.setReadTimeout(m_readTimeout);
			
			conn.setRequestMethod(type);

			BufferedInputStream input = new BufferedInputStream(conn
					.getInputStream());
			String strRet = ReadByteStream(input);
			input.close();
			conn.disconnect();
			return strRet;
		} catch (Exception ex)
		{
			ex.printStackTrace();
			return "";
		}

	}

	/**
	 * Reads a URL with the stored timeouts and caching off; unlike ContactServer it lets
	 * exceptions reach the caller and does not disconnect.
	 */
	private String URLConnect(String istrURL) throws Exception
	{
		URLConnection urlcon;
		URL url;

		url = new URL(istrURL);

		urlcon = url.openConnection();
		urlcon.setConnectTimeout(m_connectTimeout);
		urlcon.setReadTimeout(m_readTimeout);
		
		urlcon.setUseCaches(false);
		urlcon.setDoInput(true);
		BufferedInputStream input = new BufferedInputStream(urlcon
				.getInputStream());
		String result;
		result = ReadByteStream(input);
		input.close();
		return result;

	}

	/**
	 * Reads to end of stream in 128-byte chunks, keeping each chunk with the number of bytes
	 * actually filled in a mybuf. It then copies them into one array of the exact total size, so
	 * reads of 128, 128 and 44 bytes give a 300-byte array.
	 */
	private static String ReadByteStream(BufferedInputStream input)
			throws IOException
	{
		mybuf myb;
		int totalcount = 0;
		byte buf[];
		byte retbuf[];
		LinkedList bufList = new LinkedList();
		ListIterator it;
		while (true)
		{
			int count = 0;
			// A new array is needed on each pass, because the list holds a reference to it and
			// reusing one buffer would overwrite chunks already stored.
			buf = new byte[128];
			count = input.read(buf);
			if (count == -1)
			{
				break;
			} else
			{
				totalcount += count;
				bufList.add(new mybuf(buf, count));
			}
		}
		retbuf = new byte[totalcount];
		int retindex = 0;
		for (it = bufList.listIterator(); it.hasNext();)
		{
			myb = (mybuf) it.next();
			for (int j = 0; j < myb.size; j++)
			{
				retbuf[retindex] = myb.buf[j];
				retindex++;
			}
		}
		// Decoding only after all bytes are joined keeps a two-byte GB2312 character intact when a
		// chunk boundary falls inside it.
		return new String(retbuf, "GB2312");
	}

	/**
	 * Posts data as GB2312 bytes and returns the decoded reply, or "" on any exception, so callers
	 * only need to test for an empty string.
	 */
	private String DoPostCmd(String url, String data)
	{
		HttpURLConnection connection = null;
		String strRet = null;
		BufferedOutputStream out;
		try
		{
			URL urlTemp;

			urlTemp = new URL(url);
			connection = (HttpURLConnection) urlTemp.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(m_connectTimeout);
			connection.setReadTimeout(m_readTimeout);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// The body must be written and closed before getInputStream, which sends the request
			// and waits for the response.
			out = new BufferedOutputStream(connection.getOutputStream());
			out.write(data.getBytes("GB2312"));
			out.close();
			BufferedInputStream input = new BufferedInputStream(connection
					.getInputStream());
			strRet = ReadByteStream(input);
			input.close();
			connection.disconnect();
		} catch (IOException err)
		{
			err.printStackTrace();
			return "";
		} catch (Exception ex)
		{
			ex.printStackTrace();
			return "";
		}
		if (strRet == null)
		{
			return "";
		} else
		{
			return strRet;
		}
	}

	/**
	 * Any server other than the built-in default host, compared case-insensitively, is returned
	 * upper-cased without a request, so "test.host" gives "TEST.HOST". Only for the default host
	 * does it fetch ServerName.txt and use the body as the host name, with "" on failure.
	 */
	private String GetServerName(String strServer)
	{
		String strBack;
		String strTempServer = "WWW.CMBCHINA.COM";
		String strProtocol;
		if (m_bHttps)
		{
			strProtocol = "https://";
		} else
		{
			strProtocol = "http://";
		}

		String strUpperServer = strServer.toUpperCase();

		if (!strUpperServer.equals(strTempServer))
			return strUpperServer;

		String strURL = strProtocol
				+ strTempServer
				+ "/NetPayment/ServerName.txt";

		strBack = ContactServer(strURL, "GET");

		return strBack;
	}

	/**
	 * Returns the characters before the first ch1, or the whole string when ch1 is absent: "A1\nB"
	 * with '\n' gives "A1". With (char) 0 it cuts a reply at the first NUL.
	 */
	private String GetText(String strInput, char ch1)
	{
		int i, iLenth;
		iLenth = strInput.length();

		String strTemp = new String();

		for (i = 0; i < iLenth; i++)
		{
			char ch;
			ch = strInput.charAt(i);
			if (ch == ch1)
				break;
			strTemp = strTemp + ch;

		}

		return strTemp;

	}

	/**
	 * Gets the session numbers from DirectEnter. On every path it adds exactly three elements
	 * (client number, serial number, error text), so LoginC can read index 2 even after a failure.
	 */
	private boolean GetCookieInfo(Vector field)
	{
		String clientNo = new String();
		String serialNo = new String();
		String errMsg = new String();
		String strURL;
		String strProtocol;
		if (m_bHttps)
		{
			strProtocol = "https://";
		} else
		{
			strProtocol = "http://";
		}
		boolean bRet = true;

		strURL = strProtocol + m_strHttpServer + "/"
					+ m_strPath + "DirectEnter";

		String strBack = ContactServer(strURL, "");

		if (strBack.length() != 0)
		{
			switch (strBack.charAt(0))
			{
			case 'N':
				{
					// The flag and the final character are dropped, so "Nbad\n" gives "bad".
					errMsg = strBack.substring(1, strBack.length() - 1);
					bRet = false;
				}
				break;
			case 'Y':
				{
					// Skips the flag and the character after it, then reads two lines:
					// "Y\nC1\nS1\n" gives client "C1" and serial "S1".
					String strT = strBack.substring(2);
					clientNo = GetText(strT, '\n');
					strT = strT.substring(strT.indexOf("\n") + 1);
					serialNo = GetText(strT, '\n');
				}
				break;
			default:
				{
					errMsg = "Can't recognize the returned flag";
					bRet = false;
				}
			}
			field.addElement(clientNo);
			field.addElement(serialNo);
			field.addElement(errMsg);
		} else
		{

			errMsg = "return null";
			field.addElement(clientNo);
			field.addElement(serialNo);
			field.addElement(errMsg);
			bRet = false;
		}

		return bRet;
	}

	/**
	 * Sets JVM-wide system properties, so the proxy applies to every HTTPS connection in the
	 * process, not just this object; neither argument is kept in a field.
	 */
	public void SetProxy(String strProxyIP, String strPort)
	{
		Properties pp = System.getProperties();
		pp.put("https.proxyHost", strProxyIP);
		pp.put("https.proxyPort", strPort);
	}

	/**
	 * Must run before LoginC, which reads m_strRootServer. The only check is that the server is
	 * non-empty. The local strPort and strProxy are always empty, so the port falls back to the
	 * scheme default and m_strProxyIP keeps its value.
	 */
	public int SetOptions(String strServer)
	{
		int iErrorCode = INET_SUCCESS;
		String strPort = "";
		String strProxy = "";
		boolean bRet;
		bRet = true;
		m_strErrMsg = "";
		if (strServer.length() == 0)
			bRet = false;

		if (bRet == false)
		{
			iErrorCode = INET_INPUTPARA_ERROR;
		} else
		{

			m_strRootServer = strServer;

			if (strPort.length() != 0)
			{
				m_strPort = strPort;
			} else
			{
				if (m_bHttps)
					m_strPort = "443";
				else
					m_strPort = "80";
			}

			if (strProxy.length() != 0)
				m_strProxyIP = strProxy;

		}

		return iErrorCode;
	}

	/**
	 * Empty input gives INET_INPUTPARA_ERROR and an empty host gives INET_COMMUNICATION_FAILURE. A
	 * failed DirectEnter gives INET_COMMUNICATION_FAILURE with its text, and a rejected
	 * DirectLogonC gives INET_LOGIN_FAILURE.
	 */
	public int LoginC(String strBranchID, String strCoNo, String strPwd)
	{
		m_strErrMsg = "";
		if (m_bLogin == true)
			return INET_ALREADY_LOGIN;

		int iErrorCode = INET_SUCCESS;
		boolean bRet = true;
		if ((strBranchID.length() == 0) || (strCoNo.length() == 0)
				|| (strPwd.length() == 0))
			bRet = false;
		if (bRet == false)
		{
			iErrorCode = INET_INPUTPARA_ERROR;
		} else
		{
			// The host has to be resolved first, because GetCookieInfo and every later request
			// build their URLs from m_strHttpServer.
			String strHttp = GetServerName(m_strRootServer);

			if (strHttp.length() == 0)
				iErrorCode = INET_COMMUNICATION_FAILURE;
			else
			{
				m_strHttpServer = strHttp;

				Vector cookies = new Vector();
				if (GetCookieInfo(cookies))
				{
					// Get Cookie success
					String strClientNo = (String) cookies.elementAt(0);
					String strSerialNo = (String) cookies.elementAt(1);
					// The session numbers are stored before DirectLoginC runs, so they stay set
					// even if that login is rejected.
					m_strClientNo = (String) cookies.elementAt(0);
					m_strSerialNo = (String) cookies.elementAt(1);

					// Next, not normal Login function
					bRet = DirectLoginC(strBranchID, strCoNo, strPwd,
							strClientNo, strSerialNo);
					if (bRet == false)
					{
						iErrorCode = INET_LOGIN_FAILURE;
					} else
					{
						// Credentials are saved only after success; the 'R' handlers reuse them to
						// log in again.
						m_strBranchID = strBranchID;
						m_strCoNo = strCoNo;
						m_strPwd = strPwd;
						m_bLogin = true;
					}
				} else
				{
					// Can't Get Cookie
					iErrorCode = INET_COMMUNICATION_FAILURE;
					m_strErrMsg = (String) cookies.elementAt(2);
				}
			}
		}
		return iErrorCode;
	}

	/**
	 * Posts the credentials and session numbers to DirectLogonC and returns true only for a reply
	 * starting with 'Y'. An 'N' stores the server text; an empty reply leaves m_strErrMsg empty.
	 */
	private boolean DirectLoginC(String strBranchID, String strCoNo,
			String strPwd, String strClientNo, String strSerialNo)
	{

		String strURL;
		boolean bRet = true;
		String strPostData;
		String strBack;

		String strProtocol;
		if (m_bHttps)
		{
			strProtocol = "https://";
		} else
		{
			strProtocol = "http://";
		}

		strURL = strProtocol + m_strHttpServer + "/"
					+ m_strPath + "DirectLogonC";

		strPostData = "BranchID=" + strBranchID + "&CoNo=" + strCoNo
				+ "&Pwd=" + strPwd + "&ClientNo=" + strClientNo + "&SerialNo="
				+ strSerialNo;

		strBack = DoPostCmd(strURL, strPostData);

		if (strBack.length() != 0)
		{
			switch (strBack.charAt(0))
			{
			case 'N':
				{
					m_strErrMsg = strBack.substring(1, strBack.length() - 1);
					bRet = false;
				}
				break;
			case 'Y':
				{
					// nothing
				}
				break;
			default:
				m_strErrMsg = "Can't recognize the returned flag";
				bRet = false;
			}
		} else
		{
			m_strErrMsg = strBack;
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Only a 'Y' reply clears the session numbers, the merchant number and the password, and drops
	 * the login flag. Any other reply, 'N' included, gives INET_LOGOUT_FAILURE with the
	 * unrecognised-flag message.
	 */
	public int Logout()
	{
		m_strErrMsg = "";
		if (m_bLogin == false)
			return INET_NOT_LOGIN;
		int iErrorCode = INET_SUCCESS;
		String strBack;
		String strURL;
		String strPostData;
		String strProtocol;
		if (m_bHttps)
		{
			strProtocol = "https://";
		} else
		{
			strProtocol = "http://";
		}

		strURL = strProtocol + m_strHttpServer + "/"
				+ m_strPath + "DirectExit";

		strPostData = "ClientNo=" + m_strClientNo + "&SerialNo="
				+ m_strSerialNo;

		strBack = DoPostCmd(strURL, strPostData);

		if (strBack.length() != 0)
		{
			switch (strBack.charAt(0))
			{
			case 'Y':
				{
					m_strCoNo = "";
					m_strPwd = "";
					m_strClientNo = "";
					m_strSerialNo = "";
					m_bLogin = false;
				}
				break;
			default:
				m_strErrMsg = "Can't recognize the returned flag";
				iErrorCode = INET_LOGOUT_FAILURE;
			}
		} else
		{
			m_strErrMsg = strBack;
			iErrorCode = INET_LOGOUT_FAILURE;
		}
		return iErrorCode;
	}

	/**
	 * Flag "Y" settles and "N" cancels through DirectSettleOrder, sending the flag as Validate;
	 * "P" settles part of an order through DirectSettlePartOrder. With any other flag nothing is
	 * sent, strBack stays "" and the result is INET_CANNOT_SETTLEORDER.
	 */
	private int ProcOrder(String billNo, String refNo, String partAmount,
			String flag)
	{
		m_strErrMsg = "";
		if (m_bLogin == false)
			return INET_NOT_LOGIN;
		if ((m_strCoNo.length() == 0) || (billNo.length() == 0) || (refNo.length() == 0))
			return INET_INPUTPARA_ERROR;

		int iErrorCode = INET_SUCCESS;

		String strURL = "";

		String strProtocol;
		if (m_bHttps)
		{
			strProtocol = "https://";
		} else
		{
			strProtocol = "http://";
		}

		String strPostData = "";
		String strBack = "";

		if ((flag == "Y") || (flag == "N"))
		{
			strPostData = strPostData + "CoNo=" + m_strCoNo + "&BillNo="
					+ billNo + "&RefNo=" + refNo + "&Validate=" + flag
					+ "&ClientNo=" + m_strClientNo + "&SerialNo="
					+ m_strSerialNo;

			strURL = strProtocol + m_strHttpServer + "/"
					+ m_strPath + "DirectSettleOrder";

			strBack = DoPostCmd(strURL, strPostData);

		}
		if (flag == "P")
		{
			try
			{
				// A partial amount must parse as a float other than zero: "0", "0.00" or "abc"
				// give INET_INPUTPARA_ERROR before any request.
				if ((Float.valueOf(partAmount)).floatValue() == 0)
					return INET_INPUTPARA_ERROR;
			} catch (NumberFormatException ex)
			{
				return INET_INPUTPARA_ERROR;
			}

			strPostData = strPostData + "CoNo=" + m_strCoNo + "&BillNo="
					+ billNo + "&RefNo=" + refNo + "&PartAmount=" + partAmount
					+ "&ClientNo=" + m_strClientNo + "&SerialNo="
					+ m_strSerialNo;

			strURL = strProtocol + m_strHttpServer + "/"
					+ m_strPath + "DirectSettlePartOrder";

			strBack = DoPostCmd(strURL, strPostData);

		}

		if (strBack.length() != 0)
		{
			switch (strBack.charAt(0))
			{
			case 'N':
				m_strErrMsg = strBack.substring(1, strBack.length() - 1);
				iErrorCode = INET_CANNOT_SETTLEORDER;
				break;
			// Clearing the flag lets LoginC log in again with the saved credentials, after which
			// the same order request is repeated. A failed login ends with INET_LOGIN_FAILURE.
			case 'R':
				m_bLogin = false;
				if (LoginC(m_strBranchID, m_strCoNo, m_strPwd) != INET_SUCCESS)
				{
					iErrorCode = INET_LOGIN_FAILURE;
					m_strErrMsg = "While Settle or cancel Order";
				} else
					iErrorCode = ProcOrder(billNo, refNo, partAmount, flag);
				break;
			case 'Y':
				break;
			default:
				m_strErrMsg = "Can't recognize the returned flag";
				iErrorCode = INET_CANNOT_SETTLEORDER;
			}
		} else
		{
			m_strErrMsg = strBack;
			iErrorCode = INET_CANNOT_SETTLEORDER;
		}

		return iErrorCode;
	}

	/**
	 * One-request query of settled orders. On 'Y' it drops the flag line and the next line, then
	 * appends the text up to the first NUL to loginfo. After an 'R' relogin, the retry goes
	 * through QuerySettledOrder, which pages.
	 */
	public int QuerySettledOrder0(String strBeginDate, String strEndDate,
			StringBuffer loginfo)
	{
		m_strErrMsg = "";
		if (m_bLogin == false)
			return INET_NOT_LOGIN;
		int iErrorCode = INET_SUCCESS;

		String strURL;
		String strPostData;
		String strBack;

		String strProtocol;
		if (m_bHttps)
		{
			strProtocol = "https://";
		} else
		{
			strProtocol = "http://";
		}

		strURL = strProtocol + m_strHttpServer + "/"
					+ m_strPath + "DirectQuerySettledOrder";

		strPostData = "CoNo=" + m_strCoNo + "&BeginDate="
				+ strBeginDate + "&EndDate=" + strEndDate + "&ClientNo="
				+ m_strClientNo + "&SerialNo=" + m_strSerialNo;

		strBack = DoPostCmd(strURL, strPostData);

		if (strBack.length() != 0)
		{
			switch (strBack.charAt(0))
			{
			case 'N':
				m_strErrMsg = strBack.substring(1, strBack.length() - 1);
				iErrorCode = INET_CANNOT_QUERYSETTLEDORDER;
				break;
			case 'R':
				m_bLogin = false;
				if (LoginC(m_strBranchID, m_strCoNo, m_strPwd) != INET_SUCCESS)
				{
					m_strErrMsg = "While QuerySettledOrder";
					iErrorCode = INET_LOGIN_FAILURE;
				} else
					iErrorCode = QuerySettledOrder(strBeginDate, strEndDate,loginfo);
				break;
			case 'Y':
				{
					String strT2;
					String strT1 = strBack.substring(2);

					// For "Y\nA\nB\0x", substring(2) gives "A\nB\0x", this step gives "B\0x", and
					// GetText appends "B".
					strT1 = strT1.substring(strT1.indexOf("\n") + 1);

					strT2 = GetText(strT1, (char) 0);

					loginfo.append(strT2);
				}
				break;
			default:
				m_strErrMsg = "Can't recognize the returned flag";
				iErrorCode = INET_CANNOT_QUERYSETTLEDORDER;
			}
		} else
		{
			m_strErrMsg = strBack;
			iErrorCode = INET_CANNOT_QUERYSETTLEDORDER;
		}
		return iErrorCode;
	}

	/**
	 * Uses the logged-in merchant number, while QuerySingleOrderSpecial sends the literal "Full"
	 * as CoNo instead.
	 */
	public int QuerySingleOrder( String strSettleDate,
			String strBillNo, StringBuffer loginfo)
	{
		return QuerySingleOrder0(m_strCoNo, strSettleDate, strBillNo,
				loginfo);
	}

	public int QuerySingleOrderSpecial( String strSettleDate,
			String strBillNo, StringBuffer loginfo)
	{
		return QuerySingleOrder0("Full", strSettleDate, strBillNo,
				loginfo);
	}

	/**
	 * Posts Version=1 with the given CoNo. On 'Y' it appends everything after the first two
	 * characters, up to the first NUL; no line is skipped, unlike the settled and unsettled
	 * queries.
	 */
	private int QuerySingleOrder0(String coNo, String strSettleDate,
			String strBillNo, StringBuffer loginfo)
	{
		m_strErrMsg = "";
		if (m_bLogin == false)
			return INET_NOT_LOGIN;
		int iErrorCode = INET_SUCCESS;

		String strURL;
		String strPostData;
		String strBack;

		String strProtocol;
		if (m_bHttps)
		{
			strProtocol = "https://";
		} else
		{
			strProtocol = "http://";
		}

		strURL = strProtocol + m_strHttpServer + "/"
					+ m_strPath + "DirectQuerySingleOrder";

		strPostData = "Version=1&CoNo=" + coNo + "&Date="
				+ strSettleDate + "&BillNo=" + strBillNo + "&ClientNo="
				+ m_strClientNo + "&SerialNo=" + m_strSerialNo;

		strBack = DoPostCmd(strURL, strPostData);

		if (strBack.length() != 0)
		{
			switch (strBack.charAt(0))
			{
			case 'N':
				m_strErrMsg = strBack.substring(1, strBack.length() - 1);
				iErrorCode = INET_CANNOT_QUERYSINGLEORDER;
				break;
			case 'R':
				m_bLogin = false;
				if (LoginC(m_strBranchID, m_strCoNo, m_strPwd) != INET_SUCCESS)
				{
					m_strErrMsg = "While Do Order Refund ";
					iErrorCode = INET_LOGIN_FAILURE;
				} else
					iErrorCode = QuerySingleOrder0(coNo, strSettleDate, strBillNo,loginfo);

				break;
			case 'Y':
				{
					String strT1 = strBack.substring(2);
					String strT2;
					strT2 = GetText(strT1, (char) 0);

					loginfo.append(strT2);

				}
				break;
			default:
				m_strErrMsg = "Can't recognize the returned flag";
				iErrorCode = INET_CANNOT_QUERYSINGLEORDER;
			}
		} else
		{
			m_strErrMsg = strBack;
			iErrorCode = INET_CANNOT_QUERYSINGLEORDER;
		}
		return iErrorCode;
	}

	/**
	 * Checks login, builds a verification code, posts the refund to DirectRefund and maps the
	 * reply as the other commands do. An 'R' reply logs in again and repeats the whole call, which
	 * recomputes the code.
	 */
	public int RefundOrder( String billDate, String billNo,
			String refundAmt, String refundComment, String refundIP)
	{
		m_strErrMsg = "";
		if (m_bLogin == false)
			return INET_NOT_LOGIN;
		int iErrorCode = INET_SUCCESS;

		String strURL;
		String strBack;

		String strProtocol;
		if (m_bHttps)
		{
			strProtocol = "https://";
		} else
		{
			strProtocol = "http://";
		}
		strURL = strProtocol + m_strHttpServer + "/"
					+ m_strPath + "DirectRefund";

		String vcode;
		try
		{
			StringBuffer strParaForVCbuf = new StringBuffer();

			// The SHA1 input concatenates serial, refundIP, client, branch, merchant, date, bill
			// number, amount and comment in this fixed order with no separators; any change to the
			// order changes the code. refundIP is used only here and is not posted.
			strParaForVCbuf.append(m_strSerialNo);
			strParaForVCbuf.append(refundIP);
			strParaForVCbuf.append(m_strClientNo);
			strParaForVCbuf.append( m_strBranchID);
			strParaForVCbuf.append(  m_strCoNo);
			strParaForVCbuf.append(billDate);
			strParaForVCbuf.append(billNo);
			strParaForVCbuf.append(refundAmt);
			strParaForVCbuf.append(refundComment);

			// If hashString throws, the method returns INET_CANNOT_REFUNDORDER with the exception
			// message, before any request is sent.
			vcode = MerchantCode.hashString( ( strParaForVCbuf
					.toString()), "SHA1");
		} catch (Exception ee)
		{
			iErrorCode = INET_CANNOT_REFUNDORDER;
			m_strErrMsg = "Do Digest error:" + ee.getMessage();
			return iErrorCode;
		}

		StringBuffer strPostDatabuf = new StringBuffer();
		strPostDatabuf.append("Date=");
		strPostDatabuf.append(billDate);
		strPostDatabuf.append("&BillNo=");
		strPostDatabuf.append(billNo);
		strPostDatabuf.append("&Amount=");
		strPostDatabuf.append(refundAmt);
		strPostDatabuf.append("&Desc=");
		strPostDatabuf.append(refundComment);
		strPostDatabuf.append("&Vcode=");
		strPostDatabuf.append(vcode);
		strPostDatabuf.append("&ClientNo=");
		strPostDatabuf.append(m_strClientNo);
		strPostDatabuf.append("&SerialNo=");
		strPostDatabuf.append(m_strSerialNo);

		strBack = DoPostCmd(strURL, strPostDatabuf.toString());

		if (strBack.length() != 0)
		{
			switch (strBack.charAt(0))
			{
			case 'N':
				m_strErrMsg = strBack.substring(1, strBack.length() - 1);
				iErrorCode = INET_CANNOT_REFUNDORDER;
				break;
			case 'R':
				m_bLogin = false;
				if (LoginC(m_strBranchID, m_strCoNo, m_strPwd) != INET_SUCCESS)
				{
					m_strErrMsg = "While Do Order Refund ";
					iErrorCode = INET_LOGIN_FAILURE;
				} else
					iErrorCode = RefundOrder(billDate, billNo, refundAmt,
							refundComment, refundIP);
				break;
			case 'Y':
				break;
			default:
				m_strErrMsg = "Can't recognize the returned flag";
				iErrorCode = INET_CANNOT_REFUNDORDER;
			}
		} else
		{
			m_strErrMsg = strBack;
			iErrorCode = INET_CANNOT_REFUNDORDER;
		}
		return iErrorCode;
	}

	/**
	 * Same reply handling as QuerySettledOrder0, but with only the merchant number and session
	 * numbers posted. After an 'R' relogin it retries through QueryUnsettledOrder, which pages.
	 */
	public int QueryUnsettledOrder0(StringBuffer loginfo)
	{
		m_strErrMsg = "";
		if (m_bLogin == false)
			return INET_NOT_LOGIN;
		int iErrorCode = INET_SUCCESS;

		String strURL;
		String strPostData;
		String strBack;

		String strProtocol;
		if (m_bHttps)
		{
			strProtocol = "https://";
		} else
		{
			strProtocol = "http://";
		}

		strURL = strProtocol + m_strHttpServer + "/"
					+ m_strPath + "DirectQueryUnsettledOrder";

		strPostData = "CoNo=" + m_strCoNo + "&ClientNo="
				+ m_strClientNo + "&SerialNo=" + m_strSerialNo;

		strBack = DoPostCmd(strURL, strPostData);

		if (strBack.length() != 0)
		{
			switch (strBack.charAt(0))
			{
			case 'N':
				m_strErrMsg = strBack.substring(1, strBack.length() - 1);
				iErrorCode = INET_CANNOT_QUERYUNSETTLEDORDER;
				break;
			case 'R':
				m_bLogin = false;
				if (LoginC(m_strBranchID, m_strCoNo, m_strPwd) != INET_SUCCESS)
				{
					m_strErrMsg = "While QueryUnsettledOrder";
					iErrorCode = INET_LOGIN_FAILURE;
				} else
					iErrorCode = QueryUnsettledOrder(loginfo);
				break;
			case 'Y':
				{
					String strT1 = strBack.substring(2);

					String strT2;

					strT1 = strT1.substring(strT1.indexOf("\n") + 1);

					strT2 = GetText(strT1, (char) 0);

					loginfo.append(strT2);
				}
				break;
			default:
				m_strErrMsg = "Can't recognize the returned flag";
				iErrorCode = INET_CANNOT_QUERYUNSETTLEDORDER;
			}
		} else
		{
			m_strErrMsg = strBack;
			iErrorCode = INET_CANNOT_QUERYUNSETTLEDORDER;
		}
		return iErrorCode;
	}

	public int SettleOrder( String strBillNo, String strRefNo)
	{
		return ProcOrder(strBillNo, strRefNo, "", "Y");
	}

	public int SettlePartOrder( String strBillNo,
			String strRefNo, String PartAmount)
	{
		return ProcOrder(strBillNo, strRefNo, PartAmount, "P");
	}

	public int CancelOrder( String strBillNo, String strRefNo)
	{
		return ProcOrder(strBillNo, strRefNo, "", "N");
	}

	/**
	 * Codes outside 0..17 are treated as unknown. The detail is appended when present, so
	 * GetLastErr(42) with detail "timeout" gives "Some unknown error: timeout".
	 */
	public String GetLastErr( int errCode)
	{
		if ((errCode > INET_UNKOWN_FAILURE) || (errCode < INET_SUCCESS))
		{
			errCode = INET_UNKOWN_FAILURE;
		}
		String str = (String) szStatusInfo.elementAt(errCode);

		if (m_strErrMsg.length() != 0)
		{
			str = str + ": " + m_strErrMsg;
		}

		return str;

	}

	/**
	 * Fetches one page from pageName. It posts the session numbers, pos from m_strLastPos and
	 * count, followed by strPostDatapart, which therefore must begin with '&'. errCode and ErrMsg
	 * let each caller choose its own failure code and relogin message.
	 */
	private int PageQuery(String pageName, String strPostDatapart, int count,
			int errCode, String ErrMsg, StringBuffer loginfo)
	{
		m_strErrMsg = "";
		if (m_bLogin == false)
			return INET_NOT_LOGIN;

		int iErrorCode = INET_SUCCESS;

		String strURL;
		String strPostData;
		String strBack;

		String strProtocol;
		if (m_bHttps)
		{
			strProtocol = "https://";
		} else
		{
			strProtocol = "http://";
		}

		strURL = strProtocol + m_strHttpServer + "/" + m_strPath
				+ pageName;

		strPostData = "ClientNo=" + m_strClientNo + "&SerialNo="
				+ m_strSerialNo + "&pos=" + m_strLastPos + "&count=" + count;

		strPostData += strPostDatapart;

		strBack = DoPostCmd(strURL, strPostData);

		if (strBack.length() != 0)
		{
			switch (strBack.charAt(0))
			{
			case 'N':
				m_strErrMsg = strBack.substring(1, strBack.length() - 1);
				iErrorCode = errCode;
				break;
			case 'R':
				m_bLogin = false;
				if (LoginC(m_strBranchID, m_strCoNo, m_strPwd) != INET_SUCCESS)
				{
					m_strErrMsg = ErrMsg;
					iErrorCode = INET_LOGIN_FAILURE;
				} else
					iErrorCode = PageQuery(pageName, strPostDatapart, count,errCode, ErrMsg, loginfo);
				break;
			case 'Y':
				{
					char c;
					String buf;

					// first line: position of the next page; second line ends with the more-pages flag
					int first = strBack.indexOf('\n', 2);
					// For "Y\nP9\nxxY\nrows", first is 4 and the cursor becomes "P9". second is 8,
					// the character before it is 'Y' so more pages follow, and "rows" is appended.
					m_strLastPos = strBack.substring(2, first);

					int second = strBack.indexOf('\n', first + 1);

					c = strBack.charAt(second - 1);
					m_bIsLastPage = (c != 'Y');

					buf = strBack.substring(second + 1);
					loginfo.append(buf);
				}
				break;
			default:
				m_strErrMsg = "Can't recognize the returned flag";
				iErrorCode = errCode;
			}
		} else
		{
			// Unlike the other commands, an empty reply here gets a fixed message rather than an
			// empty detail.
			m_strErrMsg = "Server returns nothing";
			iErrorCode = errCode;
		}
		return iErrorCode;
	}

	/**
	 * Adds Version=1 and Type; QuerySettledOrderByPage sends type 0, while QueryTransactByPage and
	 * QuerySettledOrderBySettleDateByPage send type 1.
	 */
	private int QuerySettledOrderByPage0(String strBeginDate, String strEndDate,
			int count, int type, StringBuffer loginfo)
	{
		String postdata = "&Version=1&BeginDate=" + strBeginDate + "&EndDate="
				+ strEndDate + "&Type=" + type;
		return PageQuery("DirectQuerySettledOrderByPage",
				postdata, count, INET_CANNOT_QUERYSETTLEDORDER,
				"While QuerySettledOrder", loginfo);

	}

	/**
	 * The caller drives the paging: call PageReset, then repeat with the same buffer until
	 * m_bIsLastPage is true or a non-zero code is returned.
	 */
	public int QuerySettledOrderByPage( String strBeginDate,
			String strEndDate, int count, StringBuffer loginfo)
	{
		return QuerySettledOrderByPage0(strBeginDate, strEndDate, count, 0,
				loginfo);
	}

	public int QueryTransactByPage( String settledate, int count,
			StringBuffer loginfo)
	{
		return QuerySettledOrderByPage0(settledate, settledate, count,1, loginfo);
	}

	public int QuerySettledOrderBySettleDateByPage( String beginSettleDate
			, String endSettledate, int count, StringBuffer loginfo )
	{
		return QuerySettledOrderByPage0(beginSettleDate, endSettledate, count, 1, loginfo);
	}

	/**
	 * Sends no extra fields; paging works the same way as in QuerySettledOrderByPage.
	 */
	public int QueryUnsettledOrderByPage( int count,
			StringBuffer loginfo)
	{
		String postdata = "";
		return PageQuery("DirectQueryUnsettledOrderByPage", postdata,
				count, INET_CANNOT_QUERYUNSETTLEDORDER,
				"While QueryUnsettledOrder", loginfo);
	}

	/**
	 * Starts from the first page and requests 100 rows at a time, appending each page to loginfo
	 * until a failure or the last page. A failure partway leaves the earlier pages in the buffer.
	 */
	private int concatPages( String page, String param,
			int errCode, String ErrMsg, StringBuffer loginfo)
	{
		PageReset();
		int ret;
		do
		{
			ret = PageQuery(page, param, 100, errCode, ErrMsg, loginfo);
		} while (ret == INET_SUCCESS && !m_bIsLastPage);
		return ret;
	}

	/**
	 * Like the by-page variant, but without Version=1, and it collects every page through
	 * concatPages.
	 */
	private int QuerySettledOrder0(String strBeginDate, String strEndDate,
			int type, StringBuffer loginfo)
	{
		String postdata = "&BeginDate=" + strBeginDate + "&EndDate="
				+ strEndDate + "&Type=" + type;
		return concatPages("DirectQuerySettledOrderByPage",
								postdata, INET_CANNOT_QUERYSETTLEDORDER,
								"While QuerySettledOrder", loginfo);
	}

	public int QuerySettledOrder( String strBeginDate, String strEndDate,
			StringBuffer loginfo)
	{
		return QuerySettledOrder0(strBeginDate, strEndDate,0, loginfo);
	}

	public int QueryTransact( String settledate, StringBuffer loginfo)
	{
		return QuerySettledOrder0(settledate, settledate, 1, loginfo);
	}

	public int QuerySettledOrderBySettleDate( String beginSettleDate
			, String endSettledate, StringBuffer loginfo )
	{
		return QuerySettledOrder0(beginSettleDate, endSettledate, 1, loginfo);
	}

	public int QueryUnsettledOrder( StringBuffer loginfo)
	{
		String postdata = "";
		return concatPages("DirectQueryUnsettledOrderByPage"
					,postdata, INET_CANNOT_QUERYUNSETTLEDORDER
						,"While Query Unsettled Order", loginfo);
	}

	/**
	 * Switches every later URL to plain http, including the ServerName.txt lookup in
	 * GetServerName.
	 */
	public void testit()
	{
		m_bHttps = false;
	}
	
	/**
	 * Only checks that each date is eight characters long, not its content. This check runs before
	 * the login check, so bad dates give INET_CANNOT_QUERYREFUND even without a session.
	 */
	public int QueryRefundByDatePage(String beginDate,String endDate
			,int count,StringBuffer refundList)
	{
		if ( beginDate.length() != 8 || endDate.length() != 8 )
		{
			m_strErrMsg = "Invalid Date format";
			return INET_CANNOT_QUERYREFUND;
		}
		String postdata = "&Version=1&BeginDate=" + beginDate + "&EndDate="
				+ endDate;
		return PageQuery("DirectQueryRefundByDate", 
				postdata, count, INET_CANNOT_QUERYREFUND
				, "While QueryRefundByDate", refundList);
		
	}
	
	/**
	 * Skips the date-length check and Version=1 of the by-page form, and collects every page into
	 * refundList.
	 */
	public int QueryRefundByDate(String BeginDate,String EndDate,StringBuffer refundList)
	{
		String postdata = "&BeginDate=" + BeginDate + "&EndDate="
				+ EndDate ;
		return concatPages("DirectQueryRefundByDate"
				, postdata, INET_CANNOT_QUERYREFUND
				, "While Query Refund", refundList);
	}
	
}
