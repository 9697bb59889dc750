/*
 * Holds one mutable record of 28 strings and one boolean, fallback, filled by setters and ordered
 * by compareTo. The ordering reads only showOrder and DisplayName, so every other field can change
 * without moving an entry in a sorted collection. Changing either of those two after an entry is
 * inserted into a sorted collection leaves it out of place, because the collection does not
 * re-sort.
 */
package net.drarimex.northrop.model;

import java.io.Serializable;

/**
 * Implements the raw Comparable, so compareTo takes Object and casts it: an argument that is not a
 * ServiceDefinition throws ClassCastException, and null throws NullPointerException. In a TreeSet,
 * two definitions that compare as 0, such as equal showOrder and names differing only in case, are
 * kept as one.
 */
public class ServiceDefinition implements Comparable, Serializable{

	/**
	 * id and ServiceDefinitionID are separate strings with separate setters; nothing here keeps
	 * them equal.
	 */
	private String id;
	private String select_Location;
	private String select_Company;
	private String R_Customer;
	private String R_ServiceFamily;
	private String ServiceType;
	private String DisplayName;
	private String R_service;
	private String R_Language;
	private String LanguageName;
	private String GVP_ROUTINGPREFIX;
	private String GC_ScriptID;
	private String GC_QueueID;
	private String ServiceDefinitionID;
	private String GMS_Resource_Group;
	private String ObjectId_trafficlight;
	private String Mailbox;
	/**
	 * The timezone and the opening times and days are stored as text; no method here parses them
	 * or checks that Opening_time comes before Closing_time.
	 */
	private String timezone_gmt;
	private String Opening_time;
	private String Closing_time;
	private String Opening_days;
	private String Secondary_language;
	private String root;
	/**
	 * Port is a string, not a number, so no range check happens here.
	 */
	private String Port;
	private String path;
	private String lastUpdate;
	/**
	 * FallbackId and the boolean fallback are independent: setting one never changes the other.
	 */
	private String FallbackId;
	/**
	 * The only primitive field, false until setFallback(true), so a record built without it reads
	 * as not a fallback.
	 */
	private boolean fallback = false;
	/**
	 * Read by compareTo, so whenever two entries both hold a non-empty showOrder with differing
	 * text, each must parse as an int or sorting throws.
	 */
	private String showOrder;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getSelect_Location() {
		return select_Location;
	}

	public void setSelect_Location(String select_Location) {
		this.select_Location = select_Location;
	}

	public String getSelect_Company() {
		return select_Company;
	}

	public void setSelect_Company(String select_Company) {
		this.select_Company = select_Company;
	}

	public String getR_Customer() {
		return R_Customer;
	}

	/**
	 * Capitalized fields like R_Customer are set without this, since the parameter r_Customer
	 * differs from the field by case alone.
	 */
	public void setR_Customer(String r_Customer) {
		R_Customer = r_Customer;
	}

	public String getR_ServiceFamily() {
		return R_ServiceFamily;
	}

	public void setR_ServiceFamily(String r_ServiceFamily) {
		R_ServiceFamily = r_ServiceFamily;
	}

	public String getServiceType() {
		return ServiceType;
	}

	public void setServiceType(String serviceType) {
		ServiceType = serviceType;
	}

	public String getDisplayName() {
		return DisplayName;
	}

	public void setDisplayName(String displayName) {
		DisplayName = displayName;
	}

	public String getR_service() {
		return R_service;
	}

	public void setR_service(String r_service) {
		R_service = r_service;
	}

	public String getR_Language() {
		return R_Language;
	}

	public void setR_Language(String r_Language) {
		R_Language = r_Language;
	}

	public String getLanguageName() {
		return LanguageName;
	}

	public void setLanguageName(String languageName) {
		LanguageName = languageName;
	}

	public String getGVP_ROUTINGPREFIX() {
		return GVP_ROUTINGPREFIX;
	}

	public void setGVP_ROUTINGPREFIX(String gVP_ROUTINGPREFIX) {
		GVP_ROUTINGPREFIX = gVP_ROUTINGPREFIX;
	}

	public String getGMS_Resource_Group() {
		return GMS_Resource_Group;
	}

	public void setGMS_Resource_Group(String gMS_Resource_Group) {
		GMS_Resource_Group = gMS_Resource_Group;
	}

	public String getObjectId_trafficlight() {
		return ObjectId_trafficlight;
	}

	public void setObjectId_trafficlight(String objectId_trafficlight) {
		ObjectId_trafficlight = objectId_trafficlight;
	}

	public String getMailbox() {
		return Mailbox;
	}

	public void setMailbox(String mailbox) {
		this.Mailbox = mailbox;
	}

	public String getTimezone_gmt() {
		return timezone_gmt;
	}

	public void setTimezone_gmt(String timezone_gmt) {
		this.timezone_gmt = timezone_gmt;
	}

	public String getOpening_time() {
		return Opening_time;
	}

	public void setOpening_time(String opening_time) {
		Opening_time = opening_time;
	}

	public String getClosing_time() {
		return Closing_time;
	}

	public void setClosing_time(String closing_time) {
		Closing_time = closing_time;
	}

	public String getOpening_days() {
		return Opening_days;
	}

	public void setOpening_days(String opening_days) {
		Opening_days = opening_days;
	}

	public String getSecondary_language() {
		return Secondary_language;
	}

	public void setSecondary_language(String secondary_language) {
		Secondary_language = secondary_language;
	}

	public String getRoot() {
		return root;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public String getPort() {
		return Port;
	}

	public void setPort(String port) {
		Port = port;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getFallbackId() {
		return FallbackId;
	}

	public void setFallbackId(String fallbackId) {
		FallbackId = fallbackId;
	}

	public boolean isFallback() {
		return fallback;
	}

	public void setFallback(boolean fallback) {
		this.fallback = fallback;
	}

	public String getShowOrder() {
		return showOrder;
	}

	public void setShowOrder(String showOrder) {
		this.showOrder = showOrder;
	}

	public String getServiceDefinitionID() {
		return ServiceDefinitionID;
	}

	public void setServiceDefinitionID(String serviceDefinitionID) {
		this.ServiceDefinitionID = serviceDefinitionID;
	}

	public String getGC_ScriptID() {
		return GC_ScriptID;
	}

	public void setGC_ScriptID(String GC_ScriptID) {
		this.GC_ScriptID = GC_ScriptID;
	}

	public String getGC_QueueID() {
		return GC_QueueID;
	}

	public void setGC_QueueID(String GC_QueueID) {
		this.GC_QueueID = GC_QueueID;
	}

	/**
	 * Orders by showOrder numerically when both sides have a non-empty value and the texts differ:
	 * "3" against "10" gives -7, so 3 sorts first, though as text it would follow "10". A
	 * definition with a showOrder sorts before one with a null or empty showOrder.
	 */
	public int compareTo(Object obj) {
		// Differing text can still parse equal: "03" against "3" returns 0 here and skips the name
		// comparison. A non-integer showOrder makes parseInt throw NumberFormatException.
		boolean ordered = this.showOrder != null && !this.showOrder.isEmpty();
		// Read through the getter on the cast argument; this and the other entry are then tested
		// the same way for a non-empty value.
		String other = ((ServiceDefinition) obj).getShowOrder();
		// True only when exactly one side has a showOrder: this with 2 against an other with an
		// empty string gives -1.
		if (ordered != (other != null && !other.isEmpty()))
			return ordered ? -1 : 1;
		// Equal texts such as 5 and 5 skip this branch and fall through to the name comparison.
		// The result is an int subtraction, so values far apart wrap around: 2147483647 against -1
		// gives a negative number.
		if (ordered && !this.getShowOrder().equals(other))
			return Integer.parseInt(this.getShowOrder()) - Integer.parseInt(other);

		// Tie-break, and the only path when neither showOrder is set: names compared ignoring
		// case, so "abc" equals "ABC"; a null DisplayName on either side throws
		// NullPointerException.
		return this.getDisplayName().compareToIgnoreCase(((ServiceDefinition) obj).getDisplayName());
	}
}
