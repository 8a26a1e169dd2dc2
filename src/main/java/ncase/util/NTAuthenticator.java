package ncase.util;

/**
 * Checks a Windows domain account by an LDAP bind to the domain controller as DOMAIN\account,
 * with the group check of LdapAuthenticator.
 */
public class NTAuthenticator
{
	/** user, when given, is the only account accepted. */
	public static boolean isValidUser(String domain, String account, String pw, String dc, String group, String user)
	{
		if (user != null && user.length() > 0 && !user.equalsIgnoreCase(account)) {
			LdapAuthenticator.errString = "only " + user + " may log on";
			return false;
		}
		return LdapAuthenticator.check("ldap://" + dc, domain + "\\" + account, pw, account, null, group);
	}

	public static String getErrString()
		{ return LdapAuthenticator.getErrString(); }
}
