package ncase.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Checks an account against a directory (Active Directory style) over JNDI: a simple bind as the
 * user, then the user's entry (sAMAccountName) must list the group in memberOf.
 */
public class LdapAuthenticator
{
	static String errString;

	/** Bind as account@domain on server ("ldap://host:port"); the search base is the domain's dc parts. */
	public static boolean isValidUser(String server, String domain, String account, String pw, String group)
	{
		String base = "";
		String[] dc = domain.split("\\.");
		for (int i = 0; i < dc.length; i++)
			base += (i > 0 ? "," : "") + "dc=" + Rdn.escapeValue(dc[i]);
		return check(server, account + "@" + domain, pw, account, base, group);
	}

	/** The reason the last check failed. */
	public static String getErrString()
		{ return errString; }

	/** Binds as principal and looks for the group in the account's memberOf (no group: any account); base null reads it from the server. */
	static boolean check(String server, String principal, String pw, String account, String base, String group)
	{
		errString = null;
		if (pw == null || pw.length() == 0) {
			errString = "no password";
			return false;
		}
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, server);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, principal);
		env.put(Context.SECURITY_CREDENTIALS, pw);
		DirContext ctx = null;
		NamingEnumeration en = null;
		try {
			ctx = new InitialDirContext(env);
			if (group == null || group.length() == 0)
				return true;
			if (base == null)
				base = (String)ctx.getAttributes("", new String[] {"defaultNamingContext"}).get("defaultNamingContext").get();
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc.setReturningAttributes(new String[] {"memberOf"});
			en = ctx.search(base, "(sAMAccountName={0})", new Object[] {account}, sc);
			if (!en.hasMore()) {
				errString = "account " + account + " not found under " + base;
				return false;
			}
			Attribute member = ((SearchResult)en.next()).getAttributes().get("memberOf");
			for (int i = 0; member != null && i < member.size(); i++) {
				LdapName dn = new LdapName((String)member.get(i));
				Rdn cn = dn.getRdn(dn.size() - 1);
				if ("cn".equalsIgnoreCase(cn.getType()) && group.equalsIgnoreCase(cn.getValue().toString()))
					return true;
			}
			errString = account + " is not a member of " + group;
		} catch (Exception e) {
			errString = e.toString();
		} finally {
			try { if (en != null) en.close(); } catch (Exception e) { }
			try { if (ctx != null) ctx.close(); } catch (Exception e) { }
		}
		return false;
	}
}
