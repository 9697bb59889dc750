/*
 * Holds one mutable record of string values: an access list and a token, name and email fields, a
 * language, an organization and location, and a large set of color and image URL settings, each
 * with a plain getter and setter. No constructor is declared, so every field starts as null and is
 * filled one setter at a time. Nothing here parses, trims or validates a value, and no field
 * depends on another.
 */
package net.drarimex.northrop.model;

public class Login {
	/**
	 * Starts with a capital letter, as do Organization and Location, yet its accessors still
	 * follow the usual getDataAccessList pattern.
	 */
	private String DataAccessList;
	/**
	 * Kept as an opaque string; no method here reads or checks it.
	 */
	private String token;	
	/**
	 * Despite the bool prefix this is a String, so callers get text, not a boolean, and must
	 * compare or parse it themselves; it is null when never set.
	 */
	private String bool_quickSwitch;
	/**
	 * Stored as given; no check ties it to any language code format.
	 */
	private String lang;
	private String Organization;
    /**
     * The color and URL settings from here down to historyActionButtonBackgroundColor are all
     * plain strings, so their format is fixed only by whatever writes and reads them.
     */
    private String homeButtonBackgroundColor;
    private String homeButtonTextColor;
    private String topbarLogoUrl;
    private String homeBackgroundImageUrl;
    private String topbarTextColor;
    private String topbarBackgroundColor;
    private String buttonTextColor;
    private String buttonBackgroundColor;
    private String buttonUnselectedBackgroundColor;
    private String buttonUnselectedTextColor;
	private String iconBackgroundColor;
	private String iconTextColor;
	private String urlGenesys;
	/**
	 * The name, email, password, survey and report fields are unrelated strings with no shared
	 * rule; survey and report are text, not flags or numbers.
	 */
	private String firstName;
	private String lastName;
	private String email;
	private String password;
	private String survey;
	private String report;
	private String select_Menu;
	/**
	 * Paired in name with statusNOKColor, which is declared apart at the end of the field list;
	 * field order carries no meaning for the accessors.
	 */
	private String statusOKColor;
	/**
	 * The six history fields are color strings with no default, so a consumer that renders them
	 * must handle null whenever a source omitted one.
	 */
	private String historyIconColor;
	private String historyIconbgColor;
	private String historyContentTextColor;
	private String historyContentBackgroundColor;
	private String historyActionButtonColor;
	private String historyActionButtonBackgroundColor;
	private String Location;

	private String statusNOKColor;



	public String getLocation() {
		return Location;
	}

	public void setLocation(String location) {
		Location = location;
	}

	public String getHistoryIconColor() {
		return historyIconColor;
	}

	public void setHistoryIconColor(String historyIconColor) {
		this.historyIconColor = historyIconColor;
	}

	public String getHistoryIconbgColor() {
		return historyIconbgColor;
	}

	public void setHistoryIconbgColor(String historyIconbgColor) {
		this.historyIconbgColor = historyIconbgColor;
	}

	public String getHistoryContentTextColor() {
		return historyContentTextColor;
	}

	public void setHistoryContentTextColor(String historyContentTextColor) {
		this.historyContentTextColor = historyContentTextColor;
	}

	public String getHistoryContentBackgroundColor() {
		return historyContentBackgroundColor;
	}

	public void setHistoryContentBackgroundColor(String historyContentBackgroundColor) {
		this.historyContentBackgroundColor = historyContentBackgroundColor;
	}

	public String getHistoryActionButtonColor() {
		return historyActionButtonColor;
	}

	public void setHistoryActionButtonColor(String historyActionButtonColor) {
		this.historyActionButtonColor = historyActionButtonColor;
	}

	public String getHistoryActionButtonBackgroundColor() {
		return historyActionButtonBackgroundColor;
	}

	public void setHistoryActionButtonBackgroundColor(String historyActionButtonBackgroundColor) {
		this.historyActionButtonBackgroundColor = historyActionButtonBackgroundColor;
	}

	public String getStatusOKColor() {
		return statusOKColor;
	}

	public void setStatusOKColor(String statusOKColor) {
		this.statusOKColor = statusOKColor;
	}

	public String getStatusNOKColor() {
		return statusNOKColor;
	}

	public void setStatusNOKColor(String statusNOKColor) {
		this.statusNOKColor = statusNOKColor;
	}

	public String getSelect_Menu() {
		return select_Menu;
	}

	public void setSelect_Menu(String select_Menu) {
		this.select_Menu = select_Menu;
	}

	public String getDataAccessList() {
		return DataAccessList;
	}

	/**
	 * Assigns without this: the parameter dataAccessList differs from the field DataAccessList by
	 * case alone, so the bare name on the left resolves to the field.
	 */
	public void setDataAccessList(String dataAccessList) {
		DataAccessList = dataAccessList;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Replaces the token with no check; passing null clears it.
	 */
	public void setToken(String token) {
		this.token = token;
	}

	public String getBool_quickSwitch() {
		return bool_quickSwitch;
	}

	public void setBool_quickSwitch(String bool_quickSwitch) {
		this.bool_quickSwitch = bool_quickSwitch;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getOrganization() {
		return Organization;
	}

	/**
	 * Same bare assignment as setDataAccessList: organization and Organization are distinct names,
	 * so no this is needed.
	 */
	public void setOrganization(String organization) {
		Organization = organization;
	}

	public String getHomeButtonBackgroundColor() {
		return homeButtonBackgroundColor;
	}

	public void setHomeButtonBackgroundColor(String homeButtonBackgroundColor) {
		this.homeButtonBackgroundColor = homeButtonBackgroundColor;
	}

	public String getHomeButtonTextColor() {
		return homeButtonTextColor;
	}

	public void setHomeButtonTextColor(String homeButtonTextColor) {
		this.homeButtonTextColor = homeButtonTextColor;
	}

	public String getTopbarLogoUrl() {
		return topbarLogoUrl;
	}

	public void setTopbarLogoUrl(String topbarLogoUrl) {
		this.topbarLogoUrl = topbarLogoUrl;
	}

	public String getHomeBackgroundImageUrl() {
		return homeBackgroundImageUrl;
	}

	public void setHomeBackgroundImageUrl(String homeBackgroundImageUrl) {
		this.homeBackgroundImageUrl = homeBackgroundImageUrl;
	}

	public String getTopbarTextColor() {
		return topbarTextColor;
	}

	public void setTopbarTextColor(String topbarTextColor) {
		this.topbarTextColor = topbarTextColor;
	}

	public String getTopbarBackgroundColor() {
		return topbarBackgroundColor;
	}

	public void setTopbarBackgroundColor(String topbarBackgroundColor) {
		this.topbarBackgroundColor = topbarBackgroundColor;
	}

	public String getButtonTextColor() {
		return buttonTextColor;
	}

	public void setButtonTextColor(String buttonTextColor) {
		this.buttonTextColor = buttonTextColor;
	}

	public String getButtonBackgroundColor() {
		return buttonBackgroundColor;
	}

	public void setButtonBackgroundColor(String buttonBackgroundColor) {
		this.buttonBackgroundColor = buttonBackgroundColor;
	}

	public String getButtonUnselectedBackgroundColor() {
		return buttonUnselectedBackgroundColor;
	}

	public void setButtonUnselectedBackgroundColor(String buttonUnselectedBackgroundColor) {
		this.buttonUnselectedBackgroundColor = buttonUnselectedBackgroundColor;
	}

	public String getButtonUnselectedTextColor() {
		return buttonUnselectedTextColor;
	}

	public void setButtonUnselectedTextColor(String buttonUnselectedTextColor) {
		this.buttonUnselectedTextColor = buttonUnselectedTextColor;
	}

	public String getIconBackgroundColor() {
		return iconBackgroundColor;
	}

	public void setIconBackgroundColor(String iconBackgroundColor) {
		this.iconBackgroundColor = iconBackgroundColor;
	}

	public String getIconTextColor() {
		return iconTextColor;
	}

	public void setIconTextColor(String iconTextColor) {
		this.iconTextColor = iconTextColor;
	}

	public String getUrlGenesys() {
		return urlGenesys;
	}

	public void setUrlGenesys(String urlGenesys) {
		this.urlGenesys = urlGenesys;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSurvey() {
		return survey;
	}

	public void setSurvey(String survey) {
		this.survey = survey;
	}

	public String getReport() {
		return report;
	}

	public void setReport(String report) {
		this.report = report;
	}

}
