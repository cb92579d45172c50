/*
 * Wraps the singleton XdslManager behind one lazily created StXdsl instance, created only when
 * ProductSupport exists and the model is neither ST308 nor ST309. start and stop delegate to the
 * manager, and getState folds the manager's status into three State values. getConfig,
 * getPhyParams and getErrorStats each fetch the list of Bundles the manager returns for one
 * DataKind and wrap it in an object holding that list. Each wrapper's getData reads one string by
 * a typed key, and its getAvailableTypes lists the key types present in that data, in random
 * order. Callers are expected to call start before reading data and stop when done.
 */
package com.ralvivan.support.openapi;

import android.os.Bundle;
import android.util.Log;

import com.ralvivan.support.control.ProductSupport;
import com.ralvivan.support.modem.DslConstants;
import com.ralvivan.support.modem.XdslManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * ADSL Testing Module is mainly used to test ADSL relative information and then
 * display them, which is consisted of Configuration ({@link Config})/Physical
 * Layer Parameters ({@link PhyParams})/Several Error Sums Acquisition
 * ({@link ErrorStats}).
 * <p>
 * LifeCycle:<br>
 * <li>1. Invoke start() to run service;</li>
 * <br>
 * <li>2. Invoke action to get data;</li>
 * <br>
 * <li>3. Invoke stop() to stop service;</li>
 */
public final class StXdsl {

    /**
     * Log tag for the per-bundle verbose lines written by getPhyParams and getErrorStats.
     */
    private final static String Tag = "StXdsl";

    /**
     * Enum values in running status
     */
    public static final class State {
        /**
         * 停止
         */
        public static final State Stoped = new State();
        /**
         * 正在连接
         */
        public static final State Starting = new State();
        /**
         * 已连接
         */
        public static final State Running = new State();

        /**
         * The private constructor limits State to the three constants above, so callers can
         * compare states with == as they would enum values.
         */
        private State() {
        }

        /**
         * Maps the manager's status to a public State: IDLE gives Stoped, CONNECTING gives
         * Starting and CONNECTED gives Running. Null and any other status also give Stoped.
         */
        private static State getStatusByInner(XdslManager.Status xdslStatus) {
            if (xdslStatus == null) {
                return Stoped;
            }
            if (xdslStatus == XdslManager.Status.IDLE) {
                return State.Stoped;
            } else if (xdslStatus == XdslManager.Status.CONNECTING) {
                return State.Starting;
            } else if (xdslStatus == XdslManager.Status.CONNECTED) {
                return State.Running;
            } else {
                return State.Stoped;
            }
        }
    }

    /**
     * Shared helpers for the three data wrappers: a lookup over a list of bundles and an in-place
     * shuffle used by every getAvailableTypes.
     */
    private static abstract class DataAbstract {
        /**
         * Returns dstsKey's string from the first non-null bundle that matches, scanning in list
         * order, or null if no bundle matches. With an identity key, a bundle matches when its
         * identity value and identifysV are both null or are equal strings. Without an identity
         * key, the first bundle holding a non-null dstsKey value wins. For example, with bundles
         * whose phy_name values are NameVl_CRC and then NameVl_HEC, asking for NameVl_HEC and
         * phy_down skips the first bundle and returns the second bundle's phy_down.
         */
        protected String peekFistStringMatchKeyFromBundles(List<Bundle> bundles, String idenfitysKey, String identifysV, String dstsKey) {
            if (bundles == null || dstsKey == null) {
                return null;
            }
            for (int i = 0; i < bundles.size(); i++) {
                Bundle bundle = bundles.get(i);
                if (bundle == null) {
                    continue;
                }
                if (idenfitysKey != null) {
                    String v;
                    // The XOR is true when exactly one of v and identifysV is null, so the
                    // negation lets through only pairs that are both null or both non-null. The
                    // next line then accepts the both-null pair or an equal pair.
                    if (!(((v = bundle.getString(idenfitysKey)) == null & identifysV == null) ^ (v == null | identifysV == null))) {
                        if (v == null || v.equals(identifysV)) {
                            return bundle.getString(dstsKey);
                        }
                    }
                } else {
                    String v;
                    if ((v = bundle.getString(dstsKey)) != null) {
                        return v;
                    }
                }
            }
            return null;
        }

        /**
         * Shuffles the given array in place and returns that same array; null and arrays of length
         * 0 or 1 come back untouched.
         */
        @SuppressWarnings("unchecked")
        protected static <T> T[] disorderArray(T[] array) {
            int length;
            if (array == null || (length = array.length) < 2) {
                return array;
            }
            Random rm = new Random();
            // Makes as many random swaps as the array has elements. For length 3, that is three
            // passes, each picking two random indices and swapping them unless they coincide.
            for (int i = 0; i < array.length; i++) {
                int src = Math.abs(rm.nextInt()) % length;
                int dst = Math.abs(rm.nextInt()) % length;
                if (src == dst) {
                    continue;
                }
                T os = array[src];
                T od = array[dst];
                array[src] = od;
                array[dst] = os;
            }
            return array;
        }
    }

    /**
     * 设备配置信息,请参照{@link StXdsl.Config.ConfigType};
     */
    public static final class Config extends DataAbstract {

        /**
         * Each ConfigType names one key of the condition bundle. The three instances are built
         * from DslConstants label tables, indexed by the ordinal of the matching id enum.
         */
        public static final class ConfigType {
            /**
             * Must stay declared above the constants: static fields initialise in source order,
             * and each constructor adds itself to this list, so it has to exist first.
             */
            private static final ArrayList<ConfigType> AllTypes = new ArrayList<ConfigType>();
            public static final ConfigType ConnStandard = new ConfigType(
                    DslConstants.DslLabels.ParamTable.PARAM_KEYS[DslConstants.DslLabels.ParamTable.ParamId.idConnStandard
                            .ordinal()]);
            public static final ConfigType OperStatus = new ConfigType(
                    DslConstants.DslLabels.ParamTable.PARAM_KEYS[DslConstants.DslLabels.ParamTable.ParamId.idOperStatus
                            .ordinal()]);
            public static final ConfigType ActivedTimes = new ConfigType(
                    DslConstants.DslLabels.ParamTable.EXTRA_LABELS[DslConstants.DslLabels.ParamTable.ExtraParamId.idActivedTimes
                            .ordinal()]);
            private String mNamesKey;

            private ConfigType(String key) {
                mNamesKey = key;
                AllTypes.add(this);
            }

            private String getNamesKey() {
                return mNamesKey;
            }

            /**
             * Returns a fresh array copy of the registry, so callers cannot change the list
             * itself.
             */
            private static ConfigType[] getAllTypes() {
                return AllTypes.toArray(new ConfigType[0]);
            }

            /**
             * Linear search of the registry by exact key; returns null for keys that no ConfigType
             * names.
             */
            private static ConfigType TypeOf(String key) {
                for (ConfigType type : getAllTypes()) {
                    if (type.getNamesKey().equals(key)) {
                        return type;
                    }
                }
                return null;
            }
        }

        /**
         * The single condition bundle this Config reads from; null when the manager had no
         * condition bundle yet, which makes every lookup return null.
         */
        Bundle mBundle;

        /**
         * A null type throws NullPointerException when a bundle is present.
         */
        public String getData(ConfigType type) {
            if (mBundle != null) {
                return mBundle.getString(type.getNamesKey());
            } else {
                return null;
            }
        }

        /**
         * Keeps only the bundle keys that some ConfigType names and drops the rest. The result is
         * empty when there is no bundle and comes back in random order.
         */
        public ConfigType[] getAvailableTypes() {
            List<ConfigType> types = new ArrayList<ConfigType>();
            ConfigType type;
            if (mBundle != null) {
                for (String k : mBundle.keySet()) {
                    if ((type = ConfigType.TypeOf(k)) != null) {
                        types.add(type);
                    }
                }
            }
            return disorderArray(types.toArray(new ConfigType[0]));
        }

        /**
         * Active means the OperStatus value contains the text "time"; a missing OperStatus counts
         * as inactive.
         */
        private boolean isActived() {
            String operStatus = getData(ConfigType.OperStatus);
            if (operStatus != null && operStatus.contains("time")) {
                return true;
            } else {
                return false;
            }
        }

        private Config(Bundle bundle) {
            mBundle = bundle;
        }
    }

    /**
     * 线路特性,请参照{@link StXdsl.PhyParams.PhyParamsType};
     */
    public static final class PhyParams extends DataAbstract {
        /**
         * Each PhyParamsType pairs a phy_name value with the key holding one direction, phy_up or
         * phy_down. So one bundle named NameVl_SnrMargin serves both SNRMarginUp and SNRMarginDw.
         */
        public static final class PhyParamsType {
            /**
             * Declared before the constants for the same reason as the ConfigType registry: each
             * constructor appends to it during static initialisation.
             */
            private static final ArrayList<PhyParamsType> AllTypes = new ArrayList<PhyParamsType>();
            public static final PhyParamsType FastChannelRateUp = new PhyParamsType(
                    "NameVl_FastChannelRate", "phy_up");
            public static final PhyParamsType FastChannelRateDw = new PhyParamsType(
                    "NameVl_FastChannelRate", "phy_down");
            public static final PhyParamsType InterleavedRateUp = new PhyParamsType(
                    "NameVl_InterleavedRate", "phy_up");
            public static final PhyParamsType InterleavedRateDw = new PhyParamsType(
                    "NameVl_InterleavedRate", "phy_down");
            public static final PhyParamsType MaxSpeedUp = new PhyParamsType(
                    "NameVl_MaxSpeed", "phy_up");
            public static final PhyParamsType MaxSpeedDw = new PhyParamsType(
                    "NameVl_MaxSpeed", "phy_down");
            public static final PhyParamsType SNRMarginUp = new PhyParamsType(
                    "NameVl_SnrMargin", "phy_up");
            public static final PhyParamsType SNRMarginDw = new PhyParamsType(
                    "NameVl_SnrMargin", "phy_down");
            public static final PhyParamsType LineAttnUp = new PhyParamsType(
                    "NameVl_LineAttn", "phy_up");
            public static final PhyParamsType LineAttnDw = new PhyParamsType(
                    "NameVl_LineAttn", "phy_down");
            public static final PhyParamsType TxPowerUp = new PhyParamsType(
                    "NameVl_TxPower", "phy_up");
            public static final PhyParamsType TxPowerDw = new PhyParamsType(
                    "NameVl_TxPower", "phy_down");
            private String name;
            private String valuesKey;
            private static final String NamesKey = "phy_name";

            private PhyParamsType(String name, String valuesKey) {
                this.name = name;
                this.valuesKey = valuesKey;
                AllTypes.add(this);
            }

            private String getName() {
                return name;
            }

            private String getValuesKey() {
                return valuesKey;
            }

            private static String getNamesKey() {
                return NamesKey;
            }

            private static PhyParamsType[] getAllTypes() {
                return AllTypes.toArray(new PhyParamsType[0]);
            }

            /**
             * Returns every type whose name equals the bundle's phy_name, so a bundle named
             * NameVl_MaxSpeed yields MaxSpeedUp and MaxSpeedDw. A null bundle, a missing name or
             * an unknown name yields an empty array, never null.
             */
            private static PhyParamsType[] TypeOf(Bundle bundle) {
                ArrayList<PhyParamsType> types = new ArrayList<PhyParamsType>();
                if (bundle != null && bundle.containsKey(getNamesKey())) {
                    String name;
                    if ((name = bundle.getString(getNamesKey())) != null) {
                        PhyParamsType[] allTypes = PhyParamsType.getAllTypes();
                        for (int i = 0; i < allTypes.length; i++) {
                            if (allTypes[i].getName().equals(name)) {
                                types.add(allTypes[i]);
                            }
                        }
                    }
                }
                return types.toArray(new PhyParamsType[0]);
            }
        }

        /**
         * The parameter bundles as handed over by getPhyParams; each is expected to carry
         * phy_name, phy_up and phy_down strings.
         */
        List<Bundle> mBundles;

        /**
         * Looks for the first bundle whose phy_name equals the type's name and returns its phy_up
         * or phy_down value. Null comes back if no bundle matches or the list is null.
         */
        public String getData(PhyParamsType type) {
            return peekFistStringMatchKeyFromBundles(mBundles,
                    PhyParamsType.getNamesKey(), type.getName(),
                    type.getValuesKey());
        }

        private PhyParams(List<Bundle> bundles) {
            mBundles = bundles;
        }

        /**
         * Collects the types of every bundle, so two bundles with the same phy_name list each of
         * its types twice. The order is then shuffled.
         */
        public PhyParamsType[] getAvailableTypes() {
            List<PhyParamsType> types = new ArrayList<PhyParamsType>();
            PhyParamsType[] type;
            if (mBundles != null) {
                for (Bundle bundle : mBundles) {
                    if ((type = PhyParamsType.TypeOf(bundle)) != null) {
                        for (int i = 0; i < type.length; i++) {
                            types.add(type[i]);
                        }
                    }
                }
            }
            return disorderArray(types.toArray(new PhyParamsType[0]));
        }
    }

    /**
     * 物理层错误信息,请参照{@link StXdsl.ErrorStats.ErrorStatsType};
     */
    public final static class ErrorStats extends DataAbstract {
        /**
         * Follows the same name-plus-direction scheme as PhyParamsType, over the error statistics
         * bundles. NameVl_OCD only has a downstream type, so an OCD bundle yields just OcdDw.
         */
        public static final class ErrorStatsType {
            /**
             * Must precede the constants so that each constructor can register into it during
             * static initialisation.
             */
            private static final ArrayList<ErrorStatsType> AllTypes = new ArrayList<ErrorStatsType>();
            public static final ErrorStatsType CrcUp = new ErrorStatsType(
                    "NameVl_CRC", "phy_up");
            public static final ErrorStatsType CrcDw = new ErrorStatsType(
                    "NameVl_CRC", "phy_down");
            public static final ErrorStatsType HecUp = new ErrorStatsType(
                    "NameVl_HEC", "phy_up");
            public static final ErrorStatsType HecDw = new ErrorStatsType(
                    "NameVl_HEC", "phy_down");
            public static final ErrorStatsType FecUp = new ErrorStatsType(
                    "NameVl_FEC", "phy_up");
            public static final ErrorStatsType FecDw = new ErrorStatsType(
                    "NameVl_FEC", "phy_down");
            public static final ErrorStatsType NcdUp = new ErrorStatsType(
                    "NameVl_NCD", "phy_up");
            public static final ErrorStatsType NcdDw = new ErrorStatsType(
                    "NameVl_NCD", "phy_down");
            public static final ErrorStatsType OcdDw = new ErrorStatsType(
                    "NameVl_OCD", "phy_down");
            public static final ErrorStatsType SFErrUp = new ErrorStatsType(
                    "NameVl_SFERR", "phy_up");
            public static final ErrorStatsType SFErrDw = new ErrorStatsType(
                    "NameVl_SFERR", "phy_down");
            private String name;
            private String valuesKey;
            private static final String NamesKey = "phy_name";

            private ErrorStatsType(String name, String key2Value) {
                this.name = name;
                this.valuesKey = key2Value;
                AllTypes.add(this);
            }

            private String getName() {
                return name;
            }

            private String getValuesKey() {
                return valuesKey;
            }

            private static String getNamesKey() {
                return NamesKey;
            }

            private static ErrorStatsType[] getAllValues() {
                return AllTypes.toArray(new ErrorStatsType[0]);
            }

            /**
             * Maps one bundle to the types sharing its phy_name. The result is an empty array when
             * the bundle is null, lacks phy_name or has an unrecognised name.
             */
            private static ErrorStatsType[] TypeOf(Bundle bundle) {
                ArrayList<ErrorStatsType> types = new ArrayList<ErrorStatsType>();
                if (bundle != null && bundle.containsKey(getNamesKey())) {
                    String name;
                    if ((name = bundle.getString(getNamesKey())) != null) {
                        ErrorStatsType[] allTypes = ErrorStatsType
                                .getAllValues();
                        for (int i = 0; i < allTypes.length; i++) {
                            if (allTypes[i].getName().equals(name)) {
                                types.add(allTypes[i]);
                            }
                        }
                    }
                }
                return types.toArray(new ErrorStatsType[0]);
            }
        }

        List<Bundle> mBundles;

        private ErrorStats(List<Bundle> bundle) {
            mBundles = bundle;
        }

        /**
         * Returns the matched bundle's phy_up or phy_down string, chosen by the type's direction.
         */
        public String getData(ErrorStatsType type) {
            return peekFistStringMatchKeyFromBundles(mBundles,
                    ErrorStatsType.getNamesKey(), type.getName(),
                    type.getValuesKey());
        }

        /**
         * Flattens the types found in every bundle, including any repeats, and returns them
         * shuffled.
         */
        public ErrorStatsType[] getAvailableTypes() {
            List<ErrorStatsType> types = new ArrayList<ErrorStatsType>();
            ErrorStatsType[] type;
            if (mBundles != null) {
                for (Bundle bundle : mBundles) {
                    if ((type = ErrorStatsType.TypeOf(bundle)) != null) {
                        for (int i = 0; i < type.length; i++) {
                            types.add(type[i]);
                        }
                    }
                }
            }
            return disorderArray(types.toArray(new ErrorStatsType[0]));
        }
    }

    private static StXdsl mSinglton;

    /**
     * Returns null, not an instance, when ProductSupport has no instance or the product model is
     * ST308 or ST309, so callers must check for null. Synchronizing on the class keeps two first
     * calls from creating two instances.
     */
    public static synchronized StXdsl getInstance() throws IllegalStateException {
        if (ProductSupport.getInstance() == null) {
            return null;
        }
        if ((ProductSupport.getInstance().getProductModel() == ProductSupport.ProductModel.ST308)
                || (ProductSupport.getInstance().getProductModel() == ProductSupport.ProductModel.ST309)) {
            return null;
        } else {
            if (mSinglton == null) {
                mSinglton = new StXdsl();
            }
            return mSinglton;
        }
    }

    private StXdsl() {
    }

    /**
     * Synchronized on the singleton, so it is serialised with the synchronized block in
     * getPhyParams. The result is whatever the manager's start reports.
     */
    public synchronized boolean start() throws InterruptedException {
        return XdslManager.getInstance().start();
    }

    /**
     * Not synchronized, so it can run while start is still blocked in the manager.
     */
    public void stop() {
        XdslManager.getInstance().stop();
    }

    public boolean isActived() {
        // The configuration is consulted only while the manager reports CONNECTED; a stop in
        // between leaves no configuration, which counts as not active.
        if (XdslManager.getInstance().getStatus() == XdslManager.Status.CONNECTED) {
            Config config = getConfig();
            return config != null && config.isActived();
        } else {
            return false;
        }
    }

    /**
     * Reads the manager's status at each call; the State reflects that moment only.
     */
    public State getState() {
        return State.getStatusByInner(XdslManager.getInstance().getStatus());
    }

    /**
     * Returns null when the manager gives no condition list, for example before start.
     */
    public Config getConfig() {
        List<Bundle> bundles = XdslManager.getInstance().getData(DslConstants.DataKind.Condtion);
        if (bundles == null) {
            return null;
        }
        // Only the first bundle of the condition data is used; none yet gives an empty Config.
        return new Config(bundles.isEmpty() ? null : bundles.get(0));
    }

    /**
     * The whole fetch runs under this instance's monitor, the same lock start holds.
     */
    public PhyParams getPhyParams() {
        synchronized (this) {
            PhyParams phyParams = null;
            List<Bundle> bundles = XdslManager.getInstance().getData(DslConstants.DataKind.Params);
            if (bundles == null) {
                return null;
            }
            // Logs each bundle's name and both directions at verbose level; a null element in the
            // list would throw here.
            for (Bundle bundle : bundles) {
                Log.v(Tag, bundle.getString("phy_name") + " "
                        + bundle.getString("phy_up") + " "
                        + bundle.getString("phy_down"));
            }
            phyParams = new PhyParams(bundles);
            // Wakes any thread waiting on this instance's monitor once a parameter snapshot has
            // been taken.
            this.notifyAll();
            return phyParams;
        }
    }

    /**
     * Unlike getPhyParams, this takes no lock, so it may run while start holds the monitor. It
     * returns null when the manager has no error statistics list.
     */
    public ErrorStats getErrorStats() {
        List<Bundle> bundles = XdslManager.getInstance().getData(DslConstants.DataKind.ErrorStatistics);
        if (bundles == null) {
            return null;
        }
        for (Bundle bundle : bundles) {
            Log.v(Tag, bundle.getString("phy_name") + " "
                    + bundle.getString("phy_up") + " "
                    + bundle.getString("phy_down"));
        }
        return new ErrorStats(bundles);
    }

}
