/*
 * Converts one auto-forwarding rule to and from indexed "dicomcache.forward..." entries in a Hdr
 * options store. initRule parses the entries at one index into a rule, or returns null when they
 * are incomplete. flushRules writes a rule back as one indexed entry set per comma-separated
 * destination. Rules with equal keys (the AE plus both conditions) can be merged by combineRules,
 * which joins their destinations so that a later flushRules fans them out again.
 */
package ncase.swing.ifrules;

import java.util.StringTokenizer;

import ncase.query.ServerOptions;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class ForwardingRule {
	private String ae;
	private String sendAsAe;
	private String destAe;
	private String sendIf;
	private String dontSendIf;
	private String sendAt = "ASAP";
	private String rule;
	private String compress = "1:1";
	private Boolean active = Boolean.TRUE;

	/**
	 * For example, ae "CT1" with sendIf "Modality=CT" and no dontSendIf gives "CT1.[Modality=CT]";
	 * a null condition adds nothing to the key.
	 */
	public String getKey() {
		return ae
			+ (sendIf != null ? ".[" + sendIf + "]" : "")
			+ (dontSendIf != null ? ".![" + dontSendIf + "]" : "");
		}

	public String toString() {
		return getKey() + "=" + rule + "/" + sendAsAe + "/" + destAe + "/" + sendAt + "/" + compress + "/" + active;
		}

	public static void remove(Hdr options, int itemNo) {
		options.remove("dicomcache.forwardfrom[" + itemNo + "]");
		options.remove("dicomcache.forwardto[" + itemNo + "]");
		options.remove("dicomcache.forwardif[" + itemNo + "]");
		options.remove("dicomcache.dontForwardIf[" + itemNo + "]");
		options.remove("dicomcache.forwardat[" + itemNo + "]");
		options.remove("dicomcache.forwardz[" + itemNo + "]");
		options.remove("dicomcache.forwardon[" + itemNo + "]");
		}

	/**
	 * Returns how many indexes it filled, starting at nextkey, so the caller should advance its
	 * next free index by the result. An empty destAe writes nothing and returns 0. rule and destAe
	 * must be non-null.
	 */
	public int flushRules(Hdr options, int nextkey, ServerOptions so) {
		String from = rule.equals("FROM") ? ae + "/*" : "*/" + ae;
		String at = sendAt.startsWith("A") ? "-" : sendAt;
		String z = compress;
		String on = active.toString();
		String sif = sendIf;
		String notsif = dontSendIf;
		StringTokenizer stk = new StringTokenizer(destAe, ",");
		int numDestinations = 0;
		while (stk.hasMoreTokens()) {
			// Clearing first stops forwardif or dontforwardif entries left at this index by an
			// earlier rule from surviving, since blank conditions below are not written.
			options.remove("dicomcache.forwardfrom[" + nextkey + "]");
			options.remove("dicomcache.forwardto[" + nextkey + "]");
			options.remove("dicomcache.forwardat[" + nextkey + "]");
			options.remove("dicomcache.forwardz[" + nextkey + "]");
			options.remove("dicomcache.forwardon[" + nextkey + "]");
			options.remove("dicomcache.forwardif[" + nextkey + "]");
			options.remove("dicomcache.dontforwardif[" + nextkey + "]");

			options.putString("dicomcache.forwardto", nextkey, so.getURLForAE(options, stk.nextToken(),sendAsAe));
			options.putString("dicomcache.forwardfrom", nextkey, from);
			options.putString("dicomcache.forwardat", nextkey, at);
			options.putString("dicomcache.forwardz", nextkey, z);
			options.putString("dicomcache.forwardon", nextkey, on);
			if (sif != null && sif.trim().length() > 0) options.putString("dicomcache.forwardif", nextkey, sif);
			if (notsif != null && notsif.trim().length() > 0) options.putString("dicomcache.dontforwardif", nextkey, notsif);
			numDestinations++;
			nextkey++;
			}
		return numDestinations;
		}

	/**
	 * Returns null when forwardto is missing, when its URL lacks "//", a port colon or either of
	 * the slashes before the destination AE and the alias, or when both sides of forwardfrom are
	 * "*".
	 */
	public static ForwardingRule initRule(Hdr options, int itemNo) {
		ForwardingRule fwd = new ForwardingRule();

		String key = options.getString("dicomcache.forwardfrom", itemNo);
		String value = options.getString("dicomcache.forwardto", itemNo);

		String send;
		String dontsend;

		if (value == null) {
			NCaseUI.trace("ServerOptions", "FowardingRule.init: no destination for " + key, 3);
			return null;
			}

		send = options.getString("dicomcache.forwardif", itemNo);
		dontsend = options.getString("dicomcache.dontforwardif", itemNo);

		String at = options.getString("dicomcache.forwardat", itemNo);
		if (at == null) at = "-";
		String z = options.getString("dicomcache.forwardz", itemNo);
		if (z == null) z = "1:1";
		boolean onn = options.getBoolean("dicomcache.forwardon[" + itemNo + "]", true);
		int slpt = value.indexOf("//");

		if (slpt < 0) {
			NCaseUI.trace("ServerOptions", "ForwardingRule.init: no destination IP for " + key, 3);
			return null;
			}

		int clpt = value.indexOf(":", slpt);

		if (clpt < 0) {
			NCaseUI.trace("ServerOptions", "ForwardingRule.init: no destination Port for " + key, 3);
			return null;
			}

		String ip = value.substring(slpt + 2, clpt);
		while (ip.endsWith("\\")) ip = ip.substring(0, ip.length() - 1);
		clpt = value.indexOf("/", clpt);

		if (clpt < 0) {
			NCaseUI.trace("ServerOptions", "ForwardingRule.init: no destination AE for " + key, 3);
			return null;
			}

		int clpt2 = value.indexOf("/", clpt + 1);
		if (clpt2 < 0) {
			NCaseUI.trace("ServerOptions", "ForwardingRule.init: no alias AE for " + key, 3);
			return null;
			}

		String destAE = value.substring(clpt + 1, clpt2);
		String sendAEAs = value.substring(clpt2 + 1);

		// forwardfrom holds "from/to". A non-"*" from makes a FROM rule; otherwise a non-"*" to
		// makes a TO rule, so "A/B" reads as FROM A.
		int plpt = key.indexOf("/");
		String from = key.substring(0, plpt);
		String to = key.substring(plpt + 1);

		if (!"*".equals(from)) {
			fwd.rule = "FROM";
			fwd.ae = from;
			fwd.sendAsAe = sendAEAs;
			fwd.destAe = destAE;
			fwd.sendIf = send;
			fwd.dontSendIf = dontsend;
			fwd.sendAt = at;
			fwd.compress = z;
			fwd.active = onn;
			System.out.println(fwd.toString());
			return fwd;
			}
		else if (!"*".equals(to)) {
			fwd.rule = "TO";
			fwd.ae = to;
			fwd.sendAsAe = sendAEAs;
			fwd.destAe = destAE;
			fwd.sendIf = send;
			fwd.dontSendIf = dontsend;
			fwd.sendAt = at;
			fwd.compress = z;
			fwd.active = onn;
			return fwd;
			}
		return null;
		}

	/**
	 * Tests whether the given rule has the same key and so can be combined with this one.
	 */
	public boolean canCombine(ForwardingRule fwd){
		return getKey().equals(fwd.getKey());
	}
	
	/**
	 * Combines rules with the same ae, send if and don't send if conditions by appending
	 * the other rule's destination AE to this rule's destinations.
	 */
	public void combineRules(ForwardingRule fwd) {
		// Destinations accumulate ("PACS" plus "ARCH" gives "PACS,ARCH"), while the other rule's
		// schedule, compression and active flag replace this one's.
		if(canCombine(fwd)){
			destAe = destAe + "," + fwd.getDestinationAe();
			sendAt = fwd.getSendAt();
			compress = fwd.getCompress();
			active = fwd.getActive();
			}
		else {
			throw new IllegalArgumentException("Cannot combine rules with different keys.");
			}
		}
	
	// Simple getters and setters for initialising and updating a rule
	public Boolean getActive() {
		return active;
		}
	public void setActive(Boolean on) {
		active = on;
		}
	public String getAe() {
		return ae;
		}
	public void setAe(String aeTitle) {
		ae = aeTitle;
		}
	public String getAlias() {
		return sendAsAe;
		}
	public void setAlias(String alias) {
		sendAsAe = alias;
		}
	public String getSendAt() {
		return sendAt;
		}
	public void setSendAt(String at) {
		sendAt = at;
		}
	public String getCompress() {
		return compress;
		}
	public void setCompress(String z) {
		compress = z;
		}
	public String getDontSendIf() {
		return dontSendIf;
		}
	public void setDontSendIf(String dif) {
		dontSendIf = dif;
		}
	public String getRule() {
		return rule;
		}
	public void setRule(String ruleType) {
		rule = ruleType;
		}
	public String getSendIf() {
		return sendIf;
		}
	public void setSendIf(String sif) {
		sendIf = sif;
		}

	public String getDestinationAe() {
		return destAe;
		}
	public void setDestinationAe(String dest) {
		destAe = dest;
		}
	}
