/*
 * Filters a table of service definitions against the user's stored location and language and works
 * out which services are open now. The location and language come from the "northrop" preferences
 * and pass through Utils.decrypt. isServiceAvailable and getDifferentServices first match on type,
 * location and language, then call getSubjects through App._instance.servicesTable. getSubjects
 * checks each definition's opening hours in UTC with calculateDate, uses an open fallback when
 * there is one, and otherwise records the earliest coming opening in the near-service fields. Its
 * result has duplicates removed and is ordered by show order, then by display name.
 */
package net.drarimex.northrop.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.drarimex.northrop.App;
import net.drarimex.northrop.utils.Log;
import net.drarimex.northrop.utils.TimeHelper;
import net.drarimex.northrop.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ServicesTable {

	private List<ServiceDefinition> Table;

	/**
	 * This is set when the object is built, so App._instance must already exist before a
	 * ServicesTable is created.
	 */
	SharedPreferences prefs = App._instance.getSharedPreferences("northrop", Context.MODE_PRIVATE);

	public List<ServiceDefinition> getTable() {
		return Table;
	}

	public void setTable(List<ServiceDefinition> table) {
		Table = table;
	}

	/**
	 * Returns the first definition whose type is exactly "CHAT", or null when there is none;
	 * location, language and hours are not checked.
	 */
	public ServiceDefinition getChatServ() {
		ServiceDefinition res = null;
		for (ServiceDefinition def : Table)
			if (def.getServiceType().contentEquals("CHAT")) {
				res = def;
				break;
			}
		return res;
	}
	/**
	 * Collects each service type that has a definition matching the stored location and language
	 * and for which getSubjects returns at least one open subject. Both matches use contains on
	 * the URL-decoded location and on R_Language. Each matching definition triggers its own
	 * getSubjects call, so the near-service fields end up describing the last type checked.
	 */
	public Set<String> getDifferentServices() {
		Set<String> listSet = new HashSet<String>();

		for (ServiceDefinition def : Table) {
			String def_loc = null;
			try {
				def_loc = URLDecoder.decode(def.getSelect_Location(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (def_loc.contains(Utils.decrypt(prefs.getString("location", ""))))
				if (def.getR_Language().contains(Utils.decrypt(prefs.getString("lang", "")))) {
					if (App._instance.servicesTable.getSubjects(def.getServiceType()).size() != 0) {
						listSet.add(def.getServiceType());
					}
				}
		}
		return listSet;
	}

	/**
	 * Gives NO_SERVICE when no definition of stype matches the stored location and language.
	 * Otherwise it asks getSubjects for the subjects open now and reports AVAILABLE if there are
	 * any, or NO_AVAILABLE if the list is empty.
	 */
	public ServiceAvType isServiceAvailable(String stype) {
		boolean res = false;
		String mylang = "";
		String myloc = "";

		mylang = Utils.decrypt(prefs.getString("lang", ""));
		myloc = Utils.decrypt(prefs.getString("location", ""));

		for (ServiceDefinition def : Table) {
			String def_loc = null;
			try {
				def_loc = URLDecoder.decode(def.getSelect_Location(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (stype.contentEquals(def.getServiceType()))
				if (def_loc.contains(myloc))
					if (def.getR_Language().contains(mylang)) {
						res = true;
						break;
					}
		}

		if (res) {
			List<ServiceDefinition> subjects = App._instance.servicesTable.getSubjects(stype);
			Log.e("SPXPrePreCHAT", "subjects length: " + subjects.size());

			if (subjects.size() == 0) {
				return new ServiceAvType(subjects, Availability.NO_AVAILABLE);
			} else {
				return new ServiceAvType(subjects, Availability.AVAILABLE);
			}

		} else {
			return new ServiceAvType(new ArrayList<ServiceDefinition>(), Availability.NO_SERVICE);
		}
	}

	/**
	 * Describe the earliest coming opening found by getSubjects. nearServiceDate is in UTC, and
	 * nearServiceLocalDate holds the same weekday time in the device zone.
	 */
	public DateTime nearServiceDate;
	public ServiceDefinition nearServiceDef;
	public DateTime nearServiceLocalDate;

	/**
	 * CALLBACK and TECHBAR definitions are accepted on an exact language match alone, with no
	 * hours or location check. Other types need a definition flagged as fallback or with an exact
	 * language match. They must also name the ServiceTime location and be open now; otherwise the
	 * method tries the fallback chain or updates the nearest slot. Any exception raised while
	 * checking one definition skips only that definition.
	 */
	public List<ServiceDefinition> getSubjects(String stype) {
		Log.e("SPXGetSubjects", "entered class");

		nearServiceDate = null;
		nearServiceDef = null;

		String mylang = Utils.decrypt(prefs.getString("lang", ""));

		// May be null when no service time is stored for the location; the location filter below
		// is then skipped.
		ServiceTime servTime = App._instance.servicesTimes.get(Utils.decrypt(prefs.getString(
				"location", "")));

		Log.e("SPXGetSubjects",
				"Location:" + Utils.decrypt(prefs.getString("location", "")));

		ArrayList<ServiceDefinition> list = new ArrayList<ServiceDefinition>();

		for (ServiceDefinition def : Table) {

			if (def.getSelect_Location().isEmpty()) {
				//skip this subject since it is not meant to be shown anywhere
				continue;
			}

			if (((stype.equals("CALLBACK") && def.getServiceType().equals("CALLBACK"))
					|| (stype.equals("TECHBAR") && def.getServiceType().equals("TECHBAR")))
					&& mylang.contentEquals(def.getR_Language())) {
				list.add(def);
				continue;
			}

			if (stype.contentEquals(def.getServiceType()) && (def.isFallback()
					|| !def.isFallback() && mylang.contentEquals(def.getR_Language()))) {
				try {

					String def_loc = URLDecoder.decode(def.getSelect_Location(), "UTF-8");

					if (def_loc.isEmpty())
						def_loc = "\"default\"";
					if (servTime != null
							&& !def_loc.contains(URLDecoder.decode(servTime.getLocation(),
									"UTF-8")))
						continue;
					CalculatedDateModel cdm = calculateDate(servTime, def);
					int myDayOfWeek = cdm.getMyDayOfWeek();
					DateTime curGMT = cdm.getMyUTCCurTime();
					DateTime startOfTime_open = cdm.getSrvcStart();
					DateTime startOfTime_close = cdm.getSrvcEnd();
					// Joda numbers weekdays 1 for Monday to 7 for Sunday, and the day is matched
					// as text: Wednesday gives "3", which "1,2,3,4,5" contains. The strict
					// before/after checks treat the exact opening or closing instant as closed.
					if (def.getOpening_days().contains("" + myDayOfWeek)
							&& curGMT.isBefore(startOfTime_close)
							&& curGMT.isAfter(startOfTime_open)) {
						Log.e("SPXGetSubjects", "Added: " + def.getDisplayName());
						list.add(def);
						continue;
					} else {
						Log.e("SPXGetSubjects",
								"Not Added: " + def.getDisplayName() + " checking fallback...");
					}
					ServiceDefinition fsub = getFallbackSubject(def);
					if (fsub != null) {
						Log.e("SPXGetSubjects", "Added fallback: " + fsub.getDisplayName());
						list.add(fsub);
					} else {
						calculateNearAvailableSlot(def, myDayOfWeek, curGMT, startOfTime_open);
					}
				} catch (Exception e) {

				}
			}

		}

		// The list is de-duplicated before sorting because removeDuplicates does not keep the
		// order.
		ArrayList<ServiceDefinition> listSorted = removeDuplicates(list);

		return sortSubjects(listSorted);
	}

	/**
	 * Reads the HH:mm times as local to the location and subtracts the ServiceTime offset to get
	 * today's window in UTC. For example, an offset of +2:00 with hours 09:00–17:00 gives
	 * 07:00–15:00 UTC. The weekday is taken at location time, which is UTC plus the offset.
	 */
	private CalculatedDateModel calculateDate(ServiceTime servTime, ServiceDefinition def) {

		// convert def opening time to GMT time
		int hours = 0;
		int minutes = 0;
		hours = servTime.getOffsetHours();
		minutes = servTime.getOffsetMinutes();

		Log.e("SPXGetSubjects",
				"SD-open: " + def.getDisplayName() + "\t" + def.getOpening_time() + "\t"
						+ def.getClosing_time() + "\t" + def.getOpening_days());

		Log.e("SPXGetSubjects", "ServTime-hrs: " + hours);

		Log.e("SPXGetSubjects", "ServTime-min: " + minutes);

		Log.e("SPXGetSubjects", "ServTime-loc: " + servTime.getLocation());

		DateTimeZone myZone = DateTimeZone.getDefault();

		Log.e("SPXGetSubjects", "MyTimeZone: " + myZone.getID() + "\t"
				+ TimeHelper.getCurrentTimeZoneHours() + ":"
				+ TimeHelper.getCurrentTimeZoneMinutes());

		DateTime curGMT = new DateTime(DateTimeZone.UTC);
		DateTime curLocalTime = curGMT.withZone(myZone);

		DateTime locationTime = curGMT.plusHours(servTime.getOffsetHours()).plusMinutes(
				servTime.getOffsetMinutes());
		int myDayOfWeek = locationTime.getDayOfWeek();

		Log.e("SPXGetSubjects", "MyLocalTime: " + curLocalTime.toString());
		Log.e("SPXGetSubjects", "MyUTCTime: " + curGMT.toString());
		Log.e("SPXGetSubjects", "MyDayOfWeek: " + myDayOfWeek);

		DateTimeFormatter dtf = DateTimeFormat.forPattern("HH:mm");

		DateTime startOfTime_open = new DateTime(DateTimeZone.UTC).withTime(dtf.parseLocalTime(def
				.getOpening_time()));
		DateTime startOfTime_close = new DateTime(DateTimeZone.UTC).withTime(dtf.parseLocalTime(def
				.getClosing_time()));

		DateTime startOfTime_open_gmt = startOfTime_open.minusHours(hours).minusMinutes(minutes);
		DateTime startOfTime_close_gmt = startOfTime_close.minusHours(hours).minusMinutes(minutes);
		// A closing time earlier than the opening time falls on the next day (open overnight).
		if (startOfTime_close_gmt.isBefore(startOfTime_open_gmt))
			startOfTime_close_gmt = startOfTime_close_gmt.plusDays(1);

		Log.e("SPXGetSubjects", "StartOf-open: " + startOfTime_open_gmt.toString());
		Log.e("SPXGetSubjects", "StartOf-close: " + startOfTime_close_gmt.toString());
		Log.e("SPXGetSubjects", "Compare to end: " + curGMT.compareTo(startOfTime_close_gmt));
		Log.e("SPXGetSubjects", "Compare to start" + curGMT.compareTo(startOfTime_open_gmt));
		// If now is past both bounds, the window moves to tomorrow; if it is before both, it moves
		// to yesterday, so an overnight window that started yesterday still matches. For a window
		// of 22:00 to 06:00 UTC and a time of 03:00, both bounds lie ahead, so the window becomes
		// yesterday 22:00 to today 06:00, which contains 03:00.
		if (curGMT.compareTo(startOfTime_close_gmt) > 0
				&& curGMT.compareTo(startOfTime_open_gmt) > 0) {
			Log.e("SPXGetSubjects", "Add one day");
			startOfTime_open_gmt = startOfTime_open_gmt.plusDays(1);
			startOfTime_close_gmt = startOfTime_close_gmt.plusDays(1);
		} else if (curGMT.compareTo(startOfTime_close_gmt) < 0
				&& curGMT.compareTo(startOfTime_open_gmt) < 0) {

			Log.e("SPXGetSubjects", "Minus one day");
			startOfTime_open_gmt = startOfTime_open_gmt.minusDays(1);
			startOfTime_close_gmt = startOfTime_close_gmt.minusDays(1);

		}

		Log.e("SPXGetSubjects", "curGMT " + curGMT.toString() + " before end("
				+ startOfTime_close_gmt.toString() + "): " + curGMT.isBefore(startOfTime_close_gmt));
		Log.e("SPXGetSubjects", "curGMT " + curGMT.toString() + " after start("
				+ startOfTime_open_gmt.toString() + "): " + curGMT.isAfter(startOfTime_open_gmt));
		return new CalculatedDateModel(curGMT, myDayOfWeek, startOfTime_open_gmt,
				startOfTime_close_gmt);
	}

	/**
	 * For each listed opening day, moves the computed opening time to that weekday in the same
	 * week and keeps it if it is earlier than the current best. The first call in a getSubjects
	 * run sets the best to ten weeks ahead with this definition. A day entry that Integer.parseInt
	 * rejects throws, and getSubjects then skips the definition.
	 */
	private void calculateNearAvailableSlot(ServiceDefinition def, int myDayOfWeek,
			DateTime curGMT, DateTime startOfTime_open) {
		Log.e("SPXGetSubjects", "No fallback.");
		if (nearServiceDate == null) {

			nearServiceDate = new DateTime(DateTimeZone.UTC).plusWeeks(10);
			nearServiceDef = def;
		}
		String opening_days = def.getOpening_days();
		List<String> ods = Arrays.asList(opening_days.split(","));
		for (int i = 0; i < ods.size(); i++) {
			// If the opening is Wednesday 07:00 UTC and it is now Wednesday 10:00, day "3" gives
			// Wednesday 07:00, which has passed, so t becomes next Wednesday 07:00.
			DateTime t = startOfTime_open.dayOfWeek().setCopy(Integer.parseInt(ods.get(i)));
			DateTime openingThisWeek = t;
			if (curGMT.compareTo(t) > 0)
				t = t.plusWeeks(1);
			if (curGMT.compareTo(t) < 0 && t.compareTo(nearServiceDate) < 0) {

				DateTimeZone z = DateTimeZone.getDefault();
				nearServiceDate = t;
				// This holds the weekday time before the one-week push, shown in the device zone.
				nearServiceLocalDate = openingThisWeek.withZone(z);
				nearServiceDef = def;
			}
		}
	}

	/**
	 * Follows fallbackId to a definition of the same type, and only for VOICE or CHAT. If that
	 * definition is open now it is returned; if not, the search continues from that definition's
	 * own fallback. Returns null when the ID is empty or nothing matches.
	 */
	private ServiceDefinition getFallbackSubject(ServiceDefinition def) {

		ServiceTime servTime = App._instance.servicesTimes.get(Utils.decrypt(prefs.getString(
				"location", "")));

		String fallBackID = def.getFallbackId();
		if (!fallBackID.isEmpty()) {
			for (ServiceDefinition fb_def : Table) {
				if (fb_def.getServiceDefinitionID().equals(fallBackID)
						&& fb_def.getServiceType().equals(def.getServiceType())
						&& (fb_def.getServiceType().equals("VOICE") || fb_def.getServiceType()
								.equals("CHAT"))) {
					try {
						CalculatedDateModel cdm = calculateDate(servTime, fb_def);
						int myDayOfWeek = cdm.getMyDayOfWeek();
						DateTime curGMT = cdm.getMyUTCCurTime();
						DateTime startOfTime_open = cdm.getSrvcStart();
						DateTime startOfTime_close = cdm.getSrvcEnd();

						if (fb_def.getOpening_days().contains("" + myDayOfWeek)
								&& curGMT.isBefore(startOfTime_close)
								&& curGMT.isAfter(startOfTime_open)) {
							// The flag stays on the shared table entry until resetFallbackServices
							// runs. While it is set, getSubjects lets this definition pass its
							// type check whatever its language.
							fb_def.setFallback(true);
							return fb_def;
						} else
							return getFallbackSubject(fb_def);

					} catch (Exception e) {

					}
				}

			}
		}
		return null;
	}

	/**
	 * Definitions with a null show order are left out. An empty, single-space or "0" show order
	 * goes last, sorted case-insensitively by display name. All others come first, in
	 * ServiceDefinition's natural order.
	 */
	private ArrayList<ServiceDefinition> sortSubjects(ArrayList<ServiceDefinition> subjects) {
		ArrayList<ServiceDefinition> unsorted = new ArrayList<ServiceDefinition>();
		ArrayList<ServiceDefinition> sorted = new ArrayList<ServiceDefinition>();
		for (ServiceDefinition def : subjects) {
			if (def.getShowOrder() != null) {
				if (def.getShowOrder().isEmpty() || def.getShowOrder().equals(" ")
						|| def.getShowOrder().equals("0")) {
					unsorted.add(def);
				} else {
					sorted.add(def);
				}
			}
		}
		Collections.sort(sorted);
		Collections.sort(unsorted, new Comparator<ServiceDefinition>() {
			@Override
			public int compare(ServiceDefinition def1, ServiceDefinition def2) {
				return def1.getDisplayName().compareToIgnoreCase(def2.getDisplayName());
			}
		});
		sorted.addAll(unsorted);
		return sorted;
	}

	/**
	 * The HashSet drops entries equal under ServiceDefinition's equals and hashCode, and it loses
	 * list order. Then any definition that another listed one names as its fallback is removed, so
	 * when a primary and its fallback are both present, only the primary stays. The passed list is
	 * changed and returned.
	 */
	private ArrayList<ServiceDefinition> removeDuplicates(ArrayList<ServiceDefinition> subjects) {
		Set<ServiceDefinition> hs = new HashSet<ServiceDefinition>();
		hs.addAll(subjects);
		subjects.clear();
		subjects.addAll(hs);
		List<ServiceDefinition> defRemove = new ArrayList<ServiceDefinition>();

		for (ServiceDefinition def1 : subjects)
			for (ServiceDefinition def2 : subjects) {
				if (def1.getServiceDefinitionID().equals(def2.getFallbackId()))
					defRemove.add(def1);
			}
		for (ServiceDefinition defRem : defRemove)
			subjects.remove(defRem);

		return subjects;
	}

	/**
	 * Clears the fallback flags that getFallbackSubject sets on table entries.
	 */
	public void resetFallbackServices() {
		for (ServiceDefinition def : Table)
			def.setFallback(false);
	}

	/**
	 * Returns, in list order, the display names of entries whose type exactly equals svc.
	 */
	public static List<String> toSubjectsTxt(List<ServiceDefinition> listSubjects, String svc) {
		List<String> listSubTxt = new ArrayList<String>();
		for (ServiceDefinition ls : listSubjects) {
			if (ls.getServiceType().equals(svc))
				listSubTxt.add(ls.getDisplayName());
		}
		return listSubTxt;

	}

	/**
	 * NO_SERVICE means no definition matches; NO_AVAILABLE means one matches but no subject is
	 * open now.
	 */
	public enum Availability {
		NO_SERVICE, AVAILABLE, NO_AVAILABLE
	}

	/**
	 * Pairs a subject list with its availability and keeps the list reference that was passed in.
	 */
	public class ServiceAvType {
		private List<ServiceDefinition> subjects;
		private Availability availability;

		public ServiceAvType(List<ServiceDefinition> subjects, Availability availability) {
			super();
			this.subjects = subjects;
			this.availability = availability;
		}

		public List<ServiceDefinition> getSubjects() {
			return subjects;
		}

		public Availability getAvailability() {
			return availability;
		}
	}

}
