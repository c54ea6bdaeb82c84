/*
 * Keeps one shared table of map string settings, such as scheme, languages and geopolitical view,
 * and builds tile request URLs from a map scheme. When a Context is supplied, construction loads
 * the table from the "SettingsManager.archive" object file. It then fills blank defaults and
 * recomputes the geopolitical view from SIM mobile country codes, falling back to the default
 * locale's country. The lookup runs collectMccs, then mccToIsoCountry, then a check against a
 * fixed list of 14 countries; only a listed country is stored. Whichever getInstance overload runs
 * first decides whether the shared instance has a file store.
 */
package com.here.android.mpa.internal;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class MapSettings extends MapComponent
{
  /**
   * Mobile country code that collectMccs puts ahead of every detected code; -1, set by the static
   * block, means none.
   */
  private static int forcedMcc;
  /**
   * Volatile, so the unsynchronized first check in getInstance(Context) sees a fully built
   * instance.
   */
  private static volatile MapSettings instance = null;
  private Context context;
  private ArrayList<MapViewCallbacks> listeners;
  /**
   * Null when the no-argument constructor built the instance, which turns off all persistence.
   */
  private ObjectFileStore store;
  /**
   * A Hashtable, so putting a null key or value throws NullPointerException.
   */
  private Hashtable<String, String> settings;

  /**
   * Uses the aerial host for the hybrid.day, satellite.day and terrain.day schemes and the base
   * host for any other scheme. The size becomes the path segment before png8, so 256 gives
   * .../256/png8. A null scheme throws NullPointerException.
   */
  public static final String getTileUrl(String scheme, int size)
  {
    if ((scheme.compareTo("hybrid.day") == 0) || (scheme.compareTo("satellite.day") == 0) || (scheme.compareTo("terrain.day") == 0))
    {
      return getAerialTileUrl(size);
    }
    return getBaseTileUrl(size);
  }

  private static final String getAerialTileUrl(int size)
  {
    return "https://SERVER-NUMBER.aerial.maps.api.here.com/maptile/2.1/maptile/newest/MAP-SCHEME/ZOOM/COL/ROW/" + Integer.toString(size) + "/png8" + "?" + "app_id=HERE-APP-ID&app_code=HERE-APP-TOKEN" + "&" + "lg=PRIMARY-LANGUAGE&lg2=SECONDARY-LANGUAGE" + "&" + "pview=GEPOPLITICAL-VIEW";
  }

  private static final String getBaseTileUrl(int size)
  {
    return "https://SERVER-NUMBER.base.maps.api.here.com/maptile/2.1/maptile/newest/MAP-SCHEME/ZOOM/COL/ROW/" + Integer.toString(size) + "/png8" + "?" + "app_id=HERE-APP-ID&app_code=HERE-APP-TOKEN" + "&" + "lg=PRIMARY-LANGUAGE&lg2=SECONDARY-LANGUAGE" + "&" + "pview=GEPOPLITICAL-VIEW";
  }

  static
  {
    forcedMcc = -1;
  }

  /**
   * Loads the stored table before filling defaults, so values saved earlier win over defaults.
   */
  private MapSettings(Context context)
  {
    this.store = new ObjectFileStore(context);
    this.listeners = new ArrayList();
    // When load returns null, an empty table is used instead.
    this.settings = ((Hashtable)this.store.load("SettingsManager.archive"));
    if (this.settings == null)
      this.settings = new Hashtable();
    // Must be set before initDefaults, because updateGeopoliticalView reaches the telephony
    // services through this context.
    this.context = context.getApplicationContext();
    initDefaults();
  }

  /**
   * Used by getInstance() without a Context. It takes the context from AppContext and has no
   * store, so settings live only in memory.
   */
  private MapSettings()
  {
    this.settings = new Hashtable();
    this.context = AppContext.getContext();
    this.listeners = new ArrayList();
    initDefaults();
  }

  /**
   * Fills blank defaults and recomputes the geopolitical view. When a store exists, it then passes
   * the whole table to saveRepeatedly.
   */
  private void initDefaults()
  {
    putDefault("MAP-SCHEME", "normal.day");
    putDefault("PRIMARY-LANGUAGE", "eng");
    putDefault("SECONDARY-LANGUAGE", "def");
    updateGeopoliticalView();
    if (this.store != null)
      this.store.saveRepeatedly(this.settings, "SettingsManager.archive");
  }

  /**
   * Replaces only a value that is absent or all whitespace; a stored "  " becomes the default,
   * while any other stored value is kept.
   */
  private void putDefault(String key, String defaultValue)
  {
    String current = getSetting(key);
    if ((current == null) || (current.trim().equals("")))
      this.settings.put(key, defaultValue);
  }

  /**
   * Double-checked locking: the context matters only to the call that creates the instance, and
   * later calls get that instance whatever context they pass.
   */
  public static MapSettings getInstance(Context context)
  {
    if (instance == null)
    {
      synchronized (MapSettings.class)
      {
        if (instance == null)
          instance = new MapSettings(context);
      }
    }
    return instance;
  }

  /**
   * Always takes the class lock. If it runs before any getInstance(Context) call, the shared
   * instance has no file store for the rest of the process.
   */
  public static final MapSettings getInstance()
  {
    synchronized (MapSettings.class)
    {
      if (instance == null)
        instance = new MapSettings();
    }
    return instance;
  }

  /**
   * Trims the key before lookup and returns null when no value is stored; a null key throws
   * NullPointerException from trim.
   */
  public String getSetting(String key)
  {
    if (this.settings == null)
      return "";
    return this.settings.get(key.trim());
  }

  /**
   * With a file store, the table is written to "SettingsManager.archive" at once.
   */
  public void setSetting(String key, String value)
  {
    this.settings.put(key, value);
    if (this.store != null)
      this.store.save(this.settings, "SettingsManager.archive");
  }

  /**
   * Ignores null and any listener already held by equals, so each listener is kept once.
   */
  public void addListener(MapViewCallbacks listener)
  {
    if (listener != null)
    {
      boolean known = this.listeners.contains(listener);
      if (known == false)
        this.listeners.add(listener);
    }
  }

  /**
   * Clears the old view first, so when no country qualifies the key stays absent rather than
   * stale.
   */
  private void updateGeopoliticalView()
  {
    this.settings.remove("GEPOPLITICAL-VIEW");
    ArrayList<Integer> mccs = new ArrayList<Integer>();
    collectMccs(mccs);
    String country;
    // With no SIM code, the default locale's three-letter country is used; a locale for India
    // yields IND.
    if (mccs.isEmpty())
    {
      try
      {
        // getISO3Country throws MissingResourceException when no three-letter code exists; the
        // catch turns any such failure into no country.
        country = Locale.getDefault().getISO3Country();
      }
      catch (Exception e)
      {
        Logger.e(getClass().getName(), "Unable to get country code from locale " + e.getLocalizedMessage());
        country = null;
      }
    }
    else
    {
      // The first code wins: the forced code if set, otherwise the lowest SIM code, since the
      // multi-SIM list is sorted; SIMs with 404 and 250 give [250, 404] and so RUS.
      country = mccToIsoCountry(mccs.get(0));
    }
    // 262 maps to DEU, which is not in the list, so no view is set; 250 gives RUS, which is kept.
    if ((country == null) || (country.isEmpty()) || (getGeopoliticalCountries().contains(country) == false))
      return;
    // Goes through setSetting, so with a file store the view is saved at once, before initDefaults
    // saves again.
    setSetting("GEPOPLITICAL-VIEW", country);
  }

  /**
   * Fills the list in priority order: multi-SIM codes, else the single SIM operator code, then the
   * forced code at the front.
   */
  private void collectMccs(List<Integer> mccs)
  {
    addMultiSimMccs(mccs);
    // The standard telephony service is asked only when the multi-SIM lookup added nothing.
    if (mccs.isEmpty() == true)
    {
      // "phone" is the name of the telephony system service; the first three digits of its SIM
      // operator code are parsed.
      TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService("phone");
      Integer mcc = parseMcc(telephonyManager.getSimOperator());
      if (mcc != null)
        mccs.add(mcc);
    }
    // When a code is forced, it goes to index 0 so updateGeopoliticalView picks it before any SIM
    // code.
    if (forcedMcc == -1)
      return;
    mccs.add(0, Integer.valueOf(forcedMcc));
  }

  // The mobile country code is the first three digits of the SIM operator code.
  private Integer parseMcc(String simOperator)
  {
    // A null operator code, or one shorter than three characters, gives null; "25001" gives 250.
    if ((simOperator == null) || (simOperator.length() < 3))
      return null;
    // A prefix that is not all digits makes parseInt throw NumberFormatException to the caller.
    return Integer.valueOf(Integer.parseInt(simOperator.substring(0, 3)));
  }

  /**
   * Reads the operator codes of SIM slots 0 and 1 through a multi-SIM manager found by reflection.
   * When that class, field or method is missing, the exception is logged and the list is left
   * unchanged.
   */
  private List<Integer> addMultiSimMccs(List<Integer> mccs)
  {
    try
    {
      Class managerClass = Class.forName("android.telephony.MSimTelephonyManager");
      // The service name comes from a static Context field, so the object passed to get is
      // ignored.
      String serviceName = (String)Context.class.getDeclaredField("MSIM_TELEPHONY_SERVICE").get(this.context);
      Object manager = this.context.getSystemService(serviceName);
      Class[] parameterTypes = new Class[1];
      parameterTypes[0] = Integer.TYPE;
      Method getSimOperator = managerClass.getDeclaredMethod("getSimOperator", parameterTypes);
      for (int slot = 0; slot < 2; slot++)
      {
        Object[] arguments = new Object[1];
        arguments[0] = Integer.valueOf(slot);
        Integer mcc = parseMcc((String)getSimOperator.invoke(manager, arguments));
        if (mcc == null)
          continue;
        // binarySearch needs a sorted list. That holds because the list starts empty and is sorted
        // again after each add; a code already present is skipped.
        if (Collections.binarySearch(mccs, mcc) >= 0)
          continue;
        mccs.add(mcc);
        Collections.sort(mccs);
      }
    }
    catch (ClassNotFoundException e)
    {
      Logger.e(getClass().getName(), "Couldn't find the MSimTelephonyManager class on this device");
    }
    catch (NoSuchFieldException e)
    {
      Logger.w(getClass().getName(), "Couldn't find the MSIM_TELEPHONY_SERVICE field from Context: " + e.getLocalizedMessage());
    }
    catch (NoSuchMethodException e)
    {
      Logger.w(getClass().getName(), "Couldn't find the getSimOperator method: " + e.getLocalizedMessage());
    }
    catch (InvocationTargetException e)
    {
      Logger.w(getClass().getName(), "Failed to invoke the getSimOperator method: " + e.getLocalizedMessage());
    }
    catch (Throwable e)
    {
      // Catches anything else from the try, such as a NumberFormatException from parseMcc, so this
      // method only logs such failures.
      Logger.w(getClass().getName(), "Failed to invoke the getSimOperator method for unknown reason: " + e.getLocalizedMessage());
    }
    return mccs;
  }

  /**
   * Builds a new SparseArray on every call and looks the code up; a code not in the table, such as
   * 999, returns null.
   */
  private String mccToIsoCountry(Integer mcc)
  {
    SparseArray<String> countries = new SparseArray<String>();
    countries.put(202, "GRC");
    countries.put(204, "NLD");
    countries.put(206, "BEL");
    countries.put(208, "FRA");
    countries.put(212, "MCO");
    countries.put(213, "AND");
    countries.put(214, "ESP");
    countries.put(216, "HUN");
    countries.put(218, "BIH");
    countries.put(219, "HRV");
    countries.put(220, "SRB");
    countries.put(222, "ITA");
    countries.put(225, "VAT");
    countries.put(226, "ROU");
    countries.put(228, "CHE");
    countries.put(230, "CZE");
    countries.put(231, "SVK");
    countries.put(232, "AUT");
    countries.put(234, "GBR");
    countries.put(235, "GBR");
    countries.put(238, "DNK");
    countries.put(240, "SWE");
    countries.put(242, "NOR");
    countries.put(244, "FIN");
    countries.put(246, "LTU");
    countries.put(247, "LVA");
    countries.put(248, "EST");
    countries.put(250, "RUS");
    countries.put(255, "UKR");
    countries.put(257, "BLR");
    countries.put(259, "MDA");
    countries.put(260, "POL");
    countries.put(262, "DEU");
    countries.put(266, "GIB");
    countries.put(268, "PRT");
    countries.put(270, "LUX");
    countries.put(272, "IRL");
    countries.put(274, "ISL");
    countries.put(276, "ALB");
    countries.put(278, "MLT");
    countries.put(280, "CYP");
    countries.put(282, "GEO");
    countries.put(283, "ARM");
    countries.put(284, "BGR");
    countries.put(286, "TUR");
    countries.put(288, "FRO");
    countries.put(290, "GRL");
    countries.put(292, "SMR");
    countries.put(293, "SVN");
    countries.put(294, "MKD");
    countries.put(295, "LIE");
    countries.put(302, "CAN");
    countries.put(308, "SPM");
    countries.put(310, "USA");
    countries.put(311, "USA");
    countries.put(312, "USA");
    countries.put(313, "USA");
    countries.put(314, "USA");
    countries.put(315, "USA");
    countries.put(316, "USA");
    countries.put(330, "PRI");
    countries.put(332, "VIR");
    countries.put(334, "MEX");
    countries.put(338, "JAM");
    countries.put(340, "GLP");
    countries.put(340, "MTQ");
    countries.put(342, "BRB");
    countries.put(344, "ATG");
    countries.put(346, "CYM");
    countries.put(348, "VGB");
    countries.put(350, "BMU");
    countries.put(352, "GRD");
    countries.put(354, "MSR");
    countries.put(356, "KNA");
    countries.put(358, "LCA");
    countries.put(360, "VCT");
    countries.put(363, "ABW");
    countries.put(364, "BHS");
    countries.put(365, "AIA");
    countries.put(366, "DMA");
    countries.put(368, "CUB");
    countries.put(370, "DOM");
    countries.put(372, "HTI");
    countries.put(374, "TTO");
    countries.put(376, "TCA");
    countries.put(400, "AZE");
    countries.put(401, "KAZ");
    countries.put(402, "BTN");
    countries.put(404, "IND");
    countries.put(410, "PAK");
    countries.put(412, "AFG");
    countries.put(413, "LKA");
    countries.put(414, "MMR");
    countries.put(415, "LBN");
    countries.put(416, "JOR");
    countries.put(417, "SYR");
    countries.put(418, "IRQ");
    countries.put(419, "KWT");
    countries.put(420, "SAU");
    countries.put(421, "YEM");
    countries.put(422, "OMN");
    countries.put(424, "ARE");
    countries.put(425, "ISR");
    countries.put(426, "BHR");
    countries.put(427, "QAT");
    countries.put(428, "MNG");
    countries.put(429, "NPL");
    countries.put(430, "ARE");
    countries.put(431, "ARE");
    countries.put(432, "IRN");
    countries.put(434, "UZB");
    countries.put(436, "TJK");
    countries.put(437, "KGZ");
    countries.put(438, "TKM");
    countries.put(440, "JPN");
    countries.put(441, "JPN");
    countries.put(450, "KOR");
    countries.put(452, "VNM");
    countries.put(455, "MAC");
    countries.put(456, "KHM");
    countries.put(457, "LAO");
    countries.put(460, "CHN");
    countries.put(461, "CHN");
    countries.put(466, "TWN");
    countries.put(467, "PRK");
    countries.put(470, "BGD");
    countries.put(472, "MDV");
    countries.put(502, "MYS");
    countries.put(505, "AUS");
    countries.put(510, "IDN");
    countries.put(514, "TLS");
    countries.put(515, "PHL");
    countries.put(520, "THA");
    countries.put(525, "SGP");
    countries.put(528, "BRN");
    countries.put(530, "NZL");
    countries.put(534, "MNP");
    countries.put(535, "GUM");
    countries.put(536, "NRU");
    countries.put(537, "PNG");
    countries.put(539, "TON");
    countries.put(540, "SLB");
    countries.put(541, "VUT");
    countries.put(542, "FJI");
    countries.put(543, "WLF");
    countries.put(544, "ASM");
    countries.put(545, "KIR");
    countries.put(546, "NCL");
    countries.put(547, "PYF");
    countries.put(548, "COK");
    countries.put(549, "WSM");
    countries.put(550, "FSM");
    countries.put(551, "MHL");
    countries.put(552, "PLW");
    countries.put(602, "EGY");
    countries.put(603, "DZA");
    countries.put(604, "MAR");
    countries.put(605, "TUN");
    countries.put(606, "LBY");
    countries.put(607, "GMB");
    countries.put(608, "SEN");
    countries.put(609, "MRT");
    countries.put(610, "MLI");
    countries.put(611, "GIN");
    countries.put(612, "CIV");
    countries.put(613, "BFA");
    countries.put(614, "NER");
    countries.put(615, "TGO");
    countries.put(616, "BEN");
    countries.put(617, "MUS");
    countries.put(618, "LBR");
    countries.put(619, "SLE");
    countries.put(620, "GHA");
    countries.put(621, "NGA");
    countries.put(622, "TCD");
    countries.put(623, "CAF");
    countries.put(624, "CMR");
    countries.put(625, "CPV");
    countries.put(626, "STP");
    countries.put(627, "GNQ");
    countries.put(628, "GAB");
    countries.put(629, "COG");
    countries.put(630, "COD");
    countries.put(631, "AGO");
    countries.put(632, "GNB");
    countries.put(633, "SYC");
    countries.put(634, "SDN");
    countries.put(635, "RWA");
    countries.put(636, "ETH");
    countries.put(637, "SOM");
    countries.put(638, "DJI");
    countries.put(639, "KEN");
    countries.put(640, "TZA");
    countries.put(641, "UGA");
    countries.put(642, "BDI");
    countries.put(643, "MOZ");
    countries.put(645, "ZMB");
    countries.put(646, "MDG");
    countries.put(647, "REU");
    countries.put(648, "ZWE");
    countries.put(649, "NAM");
    countries.put(650, "MWI");
    countries.put(651, "LSO");
    countries.put(652, "BWA");
    countries.put(653, "SWZ");
    countries.put(654, "COM");
    countries.put(655, "ZAF");
    countries.put(657, "ERI");
    countries.put(702, "BLZ");
    countries.put(704, "GTM");
    countries.put(706, "SLV");
    countries.put(710, "NIC");
    countries.put(712, "CRI");
    countries.put(714, "PAN");
    countries.put(716, "PER");
    countries.put(722, "ARG");
    countries.put(724, "BRA");
    countries.put(730, "CHL");
    countries.put(732, "COL");
    countries.put(734, "VEN");
    countries.put(736, "BOL");
    countries.put(738, "GUY");
    countries.put(740, "ECU");
    countries.put(742, "GUF");
    countries.put(744, "PRY");
    countries.put(746, "SUR");
    countries.put(748, "URY");
    return countries.get(mcc.intValue());
  }

  /**
   * Fixed-size list rebuilt on every call; contains uses equals, so a country must match one of
   * these upper-case codes exactly.
   */
  private List<String> getGeopoliticalCountries()
  {
    String[] codes = new String[14];
    codes[0] = "ARE";
    codes[1] = "ARG";
    codes[2] = "BHR";
    codes[3] = "EGY";
    codes[4] = "IND";
    codes[5] = "KWT";
    codes[6] = "MAR";
    codes[7] = "OMN";
    codes[8] = "PAK";
    codes[9] = "QAT";
    codes[10] = "RUS";
    codes[11] = "SAU";
    codes[12] = "TUR";
    codes[13] = "VNM";
    return Arrays.asList(codes);
  }
}
