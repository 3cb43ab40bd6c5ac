/*
 * Describes each product edition as a TransformCapImpl kept in an array indexed by edition number,
 * and answers every capability, help, plugin and naming query from the slot picked by the current
 * edition. The constructor fills only the general mapper (7), runtime API (10) and data (13)
 * slots, sharing setup through setupFullMapper. figureOutEdition picks the edition from, in order,
 * a system property, the running product id, an installed feature id, batch test mode, an
 * installed doc plugin, and finally a default. getInstance keeps one shared instance and re-runs
 * that choice on every call. The rest builds license file names and resolves a license location
 * from a system property.
 */
package com.valtano.transform;

import com.valtano.base.AppEditorHelper;
import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.Environment;
import com.valtano.transform.map.StandardMapNodeImpl;
import com.valtano.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All of the places where the characteristics of a particular TransformStudio
 * edition are specified
 */
public class TransformCapSet implements TransformCap {
    
    private final static Logger _log = LoggerFactory
            .getLogger(TransformCapSet.class);

    /**
     * Name of a system property; when it is set to any value, isAllowEval returns false whatever
     * the capability bits say.
     */
    public static final String TEST_NO_EVAL = "TEST_NO_EVAL";

    protected static final String HELP_BASE = "guide/en/";

    /**
     * Index into _caps used by every delegating getter below. It must name a filled slot (7, 10 or
     * 13), or those getters dereference null.
     */
    int                          _currentEdition;

    /**
     * One entry per edition number from 0 to EDITION_LAST, so the array has 20 slots; the
     * constructor fills only three of them.
     */
    protected TransformCapImpl[] _caps;

    protected static final String LICENSE_SUFFIX = ".lic";

    protected URL                _licenseUrl;

    public static final String   DOC_PLUGIN_ID               = "com.valtano.transform.doc";

    public static final int      NET_COMP_INSPECTOR          = 1;

    public static final int      ACTIVEX_INSPECTOR           = 3;
    public static final int      JAVA_HTTP_CLIENT            = 16;

    public static final int      GS1_VIEWER                  = 1;

    public static final int      GENERAL_MAPPER              = 7;
    public static final int      GENERAL_MAPPER_RUNTIME_API = 10;
    public static final int      DATA                        = 13;
    public static final int      TESTS                       = 14;
    public static final int      DATA_X12_HIPAA              = 19;
    /**
     * Sizes _caps, so any new edition constant above 19 must also move this value.
     */
    public static final int      EDITION_LAST                = DATA_X12_HIPAA;

    public static final String   APPLICATION_GUI            = "com.valtano.transform.gui";
    public static final String   APPLICATION_RT_CLR         = "com.valtano.transform.runtime.clr";
    public static final String   APPLICATION_RT_CLE         = "com.valtano.transform.runtime.cle";
    public static final String   APPLICATION_RT_ENGINE      = "com.valtano.transform.runtime.engine";

    public static final String   PRODUCT_FEATURE_PREFIX     = "com.valtano.transform.product";
    public static final String   FEATURE_PREFIX             = "com.valtano.transform.feature.product";

    public static final String   COMPANY_NAME               = "Example Software Co.";

    public static final String   CATEGORY_ID                = "com.valtano.transform.category";

    public static final String   PRODUCT_ROOT_NAME          = "odt";
    public static final String   PRODUCT_MAPPER             = Messages.TransformCapSet_DataTransformer;

    protected static final String DEFAULT_REPOS_NAME        = "repos";

    public static final String   ABBREV_NAME_OSDT           = "odt";
    public static final String   ABBREV_NAME_OSDT_API       = "odt-api";

    /**
     * Shared instance, set by the first constructor call or by getInstance, whichever runs first.
     */
    public static TransformCapSet _staticInstance;

    /**
     * When false in batch test mode, getToLoadDataPlugins strips the example projects and plugins.
     */
    public static boolean        _testNeedExamples          = false;

    // Used only for testing, prefixes the license file name.
    public static final String   TEST_NAME_PROP             = "OSDT_TEST_NAME_PREFIX";

    /**
     * Puts the two test switches back to their defaults so that one test's settings do not leak
     * into the next.
     */
    public static final void resetTest() {
        _testNeedExamples = false;
        System.clearProperty(TEST_NAME_PROP);

    }

    /**
     * Creates the shared instance lazily, then re-selects its edition. A caller that set the
     * edition with setEdition will see it overwritten here, since runtime is passed as null and
     * detection starts again.
     */
    public static TransformCapSet getInstance() {
        if (_staticInstance == null) {
            _staticInstance = new TransformCapSet();
        }

        // The edition is determined again on every call
        _staticInstance.figureOutEdition(null);
        return _staticInstance;
    }

    // Enable all functions except the masked-out bits
    private void setAllFuncs(TransformCapImpl cap) {
        // The complement turns on every bit except 0x200 and 0x40000, that is bits 9 and 18, in
        // each function word.
        int funcs = ~0x40200;
        for (int i = 0; i < cap._functions.length; i++) {
            cap._functions[i] = funcs;

            // Turn off the notion of zoomable/focusable on the struct images
            if (i == 17) {
                // Clears bit 0 of word 17 only, after the full mask was written, so the order of
                // these two steps matters.
                cap._functions[i] &= ~1;
            }
        }
    }

    /**
     * Builds the three edition slots. The shared instance is claimed only if it is still empty, so
     * later instances do not replace it.
     */
    public TransformCapSet() {
        // this is set by the main gui first
        if (_staticInstance == null) {
            _staticInstance = this;
        }

        _caps = new TransformCapImpl[EDITION_LAST + 1];

        // The default properties set that everyone includes

        Properties allProps = new Properties();

        // Reused for each slot in turn; every assignment below writes through to the array entry
        // it names.
        TransformCapImpl cap = null;

        // Full mapper
        cap = (_caps[GENERAL_MAPPER] = new TransformCapImpl());

        // Gives "com.valtano.transform.product7", the id that setEditionBasedOnProduct compares
        // with the running product's id.
        cap._id = PRODUCT_FEATURE_PREFIX + GENERAL_MAPPER;
        cap._abbrevName = "tdm-des";

        // Each edition gets its own Properties that fall back to the shared, currently empty,
        // defaults.
        Properties prodProps = new Properties(allProps);
        prodProps
                .put(
                        "windowImages",
                        "images/General_data_mapper_16.gif,images/General_data_mapper_32.gif");
        // Edition 7 also selects doc plugin "com.valtano.transform.doc7", which figureOutEdition
        // later probes for.
        setupFullMapper(cap, prodProps, GENERAL_MAPPER);

        cap._description = PRODUCT_MAPPER;
        cap._name = PRODUCT_MAPPER;

        // Added after setupFullMapper, so this edition loads the examples plugin in addition to
        // the builtin one; getToLoadDataPlugins may filter it out in batch tests.
        cap._toLoadDataPlugins.add("com.valtano.data.transform.examples");

        // Can't delete resources in eclipse.
        cap._functions[4] = 0;

        // No auditing
        cap._functions[28] = 0;

        // General mapper runtime API
        cap = (_caps[GENERAL_MAPPER_RUNTIME_API] = new TransformCapImpl());

        // Gives "com.valtano.transform.product10".
        cap._id = PRODUCT_FEATURE_PREFIX + GENERAL_MAPPER_RUNTIME_API;
        cap._abbrevName = ABBREV_NAME_OSDT_API;

        prodProps = new Properties(allProps);
        setupFullMapper(cap, prodProps, GENERAL_MAPPER_RUNTIME_API);
        // Must come after setupFullMapper, which sets the GUI application; this replaces it with
        // the runtime engine.
        cap._application = APPLICATION_RT_ENGINE;

        cap._description = "Example Software Co. " + PRODUCT_MAPPER;
        cap._name = PRODUCT_MAPPER + " " + Messages.TransformCapSet_SpaceRuntimeAPI;

        // Can't delete resources in eclipse.
        cap._functions[4] = 0;

        // Data project
        _caps[DATA] = new TransformCapImpl();

        // Here the array slot is filled first and read back, with the same effect as the
        // assignment form used above.
        cap = _caps[DATA];

        // Gives "com.valtano.transform.product13".
        cap._id = PRODUCT_FEATURE_PREFIX + DATA;

        prodProps = new Properties(allProps);
        prodProps
                .put(
                        "windowImages",
                        "images/General_data_mapper_16.gif,images/General_data_mapper_24.gif,images/General_data_mapper_32.gif");
        // Passes 0 as the doc edition, so this slot's doc plugin id is
        // "com.valtano.transform.doc0", not one ending in 13.
        setupFullMapper(_caps[DATA], prodProps, 0);

    }

    /**
     * Linear scan for the first slot whose id equals productId; empty slots are skipped. If
     * nothing matches, the current edition is left unchanged.
     */
    protected void setEditionBasedOnProduct(String productId) {

        // Find the feature index of the id, and make that the selected
        // product - essentially the idea is that we are starting up a
        // platform that contains the plugins for the selected product
        // The various combinations are identified by index into the
        // feature constants.
        for (int capInd = 0; capInd < _caps.length; capInd++) {
            if (_caps[capInd] == null || _caps[capInd]._id == null) {
                continue;
            }

            if (_caps[capInd]._id.equals(productId)) {
                setEdition(capInd);
                break;
            }

        }
    }

    /**
     * Assumes featureId starts with FEATURE_PREFIX. The caller in figureOutEdition checks this;
     * any other caller must too, or substring cuts the wrong text.
     */
    protected void setEditionBasedOnFeature(String featureId) {
        // Reads the leading digits after the prefix:
        // "com.valtano.transform.feature.product10.ui" gives "10" and edition 10.
        String productIdStr = featureId.substring(FEATURE_PREFIX.length());
        // Collect the leading digits
        StringBuffer numberPart = new StringBuffer();
        int len = productIdStr.length();
        for (int i = 0; i < len; i++) {
            char maybeDigit = productIdStr.charAt(i);
            if (!Character.isDigit(maybeDigit)) {
                break;
            }
            numberPart.append(maybeDigit);

        }
        // With no leading digits, for example "...product.ui", the empty text fails to parse and
        // Util.impossible is called. If that returns, edition 0 is set, which is an empty slot.
        int productId = 0;
        try {
            productId = Integer.parseInt(numberPart.toString());
        } catch (Exception e) {
            Util.impossible("Invalid productId in feature: " + featureId);
        }

        setEdition(productId);
    }

    /**
     * Sets the edition and capability set based on the current environment
     */
    public void figureOutEdition(AppRuntime runtime) {

        boolean debug = false;

        // Highest-priority override. Its value must parse as an int or parseInt throws, and it is
        // stored without checking that the slot is filled.
        String edition = System.getProperty("OSDT_EDITION");
        if (edition != null) {
            if (debug) {
                System.out.println("Using OSDT_EDITION: " + edition);
            }
            setEdition(Integer.parseInt(edition));
            return;
        }

        IProduct product = Platform.getProduct();
        if (debug) {
            System.out.println("figureOutEdition: " + product);
        }

        // Only product ids under the product prefix are used, for example
        // "com.valtano.transform.product10" selects slot 10.
        if (product != null && product.getId() != null
                && product.getId().startsWith(PRODUCT_FEATURE_PREFIX)) {
            if (debug) {
                System.out.println("figureOutEdition: found product "
                        + product.getId());
            }
            setEditionBasedOnProduct(product.getId());
            return;

        }

        // Check for how the product is defined for plugins that
        // define specific products
        IBundleGroupProvider bgProviders[] = Platform.getBundleGroupProviders();
        if (bgProviders != null) {
            for (int i = 0; i < bgProviders.length; i++) {
                IBundleGroup bundleGroups[] = bgProviders[i].getBundleGroups();
                for (int j = 0; j < bundleGroups.length; j++) {
                    if (debug) {
                        System.out.println("Bundle group: "
                                + bundleGroups[j].getIdentifier());
                    }
                    if (bundleGroups[j].getIdentifier().startsWith(
                            FEATURE_PREFIX)) {
                        if (debug) {
                            System.out
                                    .println("Found: "
                                            + bundleGroups[j].getIdentifier());
                        }

                        // The first matching bundle group across all providers wins, even if later
                        // groups name other editions.
                        setEditionBasedOnFeature(bundleGroups[j].getIdentifier());
                        return;
                    }
                }
            }
        }

        // Batch tests use the general mapper
        if (Environment.isBatchTestMode()) {
            // Comes after the product and feature checks, so an installed product still wins over
            // batch test mode.
            setEdition(GENERAL_MAPPER);
            return;
        }

        // Are the various docs actually installed?
        for (int i = 0; i < _caps.length; i++) {
            TransformCap cap = _caps[i];
            if (cap == null || cap.getDocPluginId() == null) {
                continue;
            }

            if (debug) {
                System.out.println("Checking for doc plugin: "
                        + cap.getDocPluginId() + " product: " + cap.getName());
            }

            if (Platform.getBundle(cap.getDocPluginId()) != null) {
                if (debug) {
                    System.out.println("Using OSDT_EDITION: " + i);
                }
                setEdition(i);
                return;
            }
        }

        if (debug) {
            System.out.println("Default assumption");
        }
        // Default assumption
        setEdition(GENERAL_MAPPER);

    }

    /**
     * Used to specify the edition of the product that we are running.
     */
    public void setEdition(int edition) {
        // Any int is accepted and stored as given; the delegating getters then index _caps with
        // it.
        if (_log.isDebugEnabled()) {
            _log.debug("Set product edition: " + edition);
        }
        _currentEdition = edition;
    }

    public int getEdition() {
        return _currentEdition;
    }

    /**
     * Sets the values shared by all three editions. docPluginEdition only shapes the doc plugin id
     * and help home page. Callers may override single fields after it returns.
     */
    protected void setupFullMapper(TransformCapImpl cap, Properties props,
            int docPluginEdition) {
        cap._application = APPLICATION_GUI;
        cap._properties = props;
        setAllFuncs(cap);

        // Clears bit 1 of word 13, after setAllFuncs has set it.
        cap._functions[13] &= ~2;
        
        // No remote recording
        cap._functions[31] = 0;

        // No data stuff
        cap._functions[20] = 0;

        // Appends to the cap's list, so any plugins a caller adds later come after this one.
        cap._toLoadDataPlugins.add("com.valtano.data.transform.builtin");

        cap._defaultReposName = DEFAULT_REPOS_NAME;
        cap._eclipseLocationSuffix = PRODUCT_ROOT_NAME;

        cap._helpBase = HELP_BASE;

        // For edition 7 this gives doc id "com.valtano.transform.doc7" and help home page
        // "/com.valtano.transform.doc7/guide/en/index.html".
        cap._docPluginId = DOC_PLUGIN_ID + docPluginEdition;
        // Built from the doc id just set, so the two always name the same plugin.
        cap._helpHomePage = "/" + cap._docPluginId + "/" + HELP_BASE
                + "index.html";
        cap._helpTocFile = "studio-toc.xml";

        // Entries end in ".*" and are matched as patterns by whoever reads getAllowedDataPlugins.
        cap._allowedDataPlugins.add("com.valtano.data.transform.*");
        cap._allowedDataPlugins.add("com.valtano.data.product.*");
        cap._allowedDataPlugins.add("com.valtano.data.standard.*");
        cap._allowedDataPlugins.add("org.talend.transform.standard.*");

        try {
            // These three locations are kept in this order, a local build directory first and then
            // two remote update sites.
            cap._provisioningRepositories.add(new URL(
                    "file:/d/build/transform/build/repo"));

            cap._provisioningRepositories.add(new URL(
                    "http://www.vendor.example/updates/transform/ide"));

            cap._provisioningRepositories.add(new URL(
                    "http://www.vendor.example/updates/transform/products"));

        } catch (MalformedURLException e) {
            Util.impossible(e);
        }

        // Runs last so the map type list is rebuilt fresh for each cap.
        setupStandardMapTypes(cap);
    }

    protected void setupStandardMapTypes(TransformCapImpl cap) {
        // A new list each time, so every edition gets exactly one standard map type.
        cap._mapTypes = new ArrayList<MapType>();
        cap._mapTypes.add(new MapType(Messages
                .TransformCapSet_MapTypeStandard, Messages
                .TransformCapSet_MapInputToOutput, StandardMapNodeImpl.class));
    }

    // Assumes that there is only one library loaded and that it is marked as
    // the current editor
    protected RuntimeEditor getCurrentEditor() {
        // Returns null if there is no current editor or it has no runtime. Otherwise it returns
        // the editor that the runtime reports, which may differ from the one first found.
        RuntimeEditor editor = (RuntimeEditor) AppEditorHelper.getEditor();

        if (editor == null || editor.getRuntime() == null) {
            return null;
        }
        return (RuntimeEditor) editor.getRuntime().getEditor();
    }

    public boolean hasCapability(BaseTypeNode node, int function) {
        // Both node overloads reduce a node to its capability category and ask the current edition
        // about that category and function.
        return hasCapability(node.getCapCategory(), function);
    }

    public boolean hasCapability(BaseNode node, int function) {
        return hasCapability(node.getBaseTypeNode().getCapCategory(), function);
    }

    public boolean anyCategoryHasCapability(int function) {
        // This and the capability methods below read or change only the current edition's slot. A
        // setCapability call therefore no longer applies once the edition changes.
        return _caps[_currentEdition].anyCategoryHasCapability(function);

    }

    public boolean hasCapability(int category, int function) {
        return _caps[_currentEdition].hasCapability(category, function);

    }

    public void setCapability(int category, int function, boolean setting) {
        _caps[_currentEdition].setCapability(category, function, setting);
    }

    public List getToLoadDataPlugins() {

        // Take the example projects out of the environment
        if (Environment.isBatchTestMode() && !_testNeedExamples) {
            // In batch test mode this permanently clears an initial project whose name starts with
            // "Examples" on the current slot, not just for this call.
            if (_caps[_currentEdition]._initialProject != null
                    && _caps[_currentEdition]._initialProject
                            .startsWith("Examples")) {
                _caps[_currentEdition]._initialProject = null;
            }
            // Returns a filtered copy, so the slot's own list keeps the examples plugin for
            // non-test use.
            List plugins = new ArrayList();
            Iterator it = _caps[_currentEdition].getToLoadDataPlugins()
                    .iterator();
            while (it.hasNext()) {
                String plugin = (String) it.next();
                if (plugin
                        .startsWith("com.valtano.data.transform.examples")) {
                    continue;
                }
                plugins.add(plugin);
            }
            return plugins;
        }

        // Outside the test case, the slot's list is returned directly rather than copied here.
        return _caps[_currentEdition].getToLoadDataPlugins();
    }

    public List getAllowedDataPlugins() {
        return _caps[_currentEdition].getAllowedDataPlugins();
    }

    public List getProductPlugins() {
        return _caps[_currentEdition].getProductPlugins();
    }

    public String getInitialProject() {
        return _caps[_currentEdition].getInitialProject();
    }

    public int getInitialMainExpandLevel() {
        return _caps[_currentEdition].getInitialMainExpandLevel();
    }

    public String getDefaultReposName() {
        return _caps[_currentEdition].getDefaultReposName();
    }

    public String getEclipseLocationSuffix() {
        return _caps[_currentEdition].getEclipseLocationSuffix();
    }

    public int getInitialStructEditorExpandLevel() {
        return _caps[_currentEdition].getInitialStructEditorExpandLevel();
    }

    public List getStructDirsToExpand() {
        return _caps[_currentEdition].getStructDirsToExpand();
    }

    public List getResourcesToHide() {
        return _caps[_currentEdition].getResourcesToHide();
    }

    public List getMapTypes() {
        return _caps[_currentEdition].getMapTypes();
    }

    public String getHelpHomePage() {
        return _caps[_currentEdition].getHelpHomePage();
    }

    public String getHelpTocFile() {
        return _caps[_currentEdition].getHelpTocFile();
    }

    public String getDocPluginId() {
        return _caps[_currentEdition].getDocPluginId();
    }

    public String mangleHelpTopicId(String topicId) {
        return _caps[_currentEdition].mangleHelpTopicId(topicId);
    }

    public URL[] getProvisioningRepositories() {
        return _caps[_currentEdition].getProvisioningRepositories();
    }

    public String getCategoryName() {
        return _caps[_currentEdition].getCategoryName();
    }

    public String getCategoryId() {
        return _caps[_currentEdition].getCategoryId();
    }

    public String getCompanyName() {
        return _caps[_currentEdition].getCompanyName();
    }

    public String getApplication() {
        return _caps[_currentEdition].getApplication();
    }

    public String getName() {
        return _caps[_currentEdition].getName();
    }

    public String getAbbrevName() {
        return _caps[_currentEdition].getAbbrevName();
    }

    public String getProductName() {
        return getName();
    }

    public String getProductDescription() {
        return getDescription();
    }

    public String getDescription() {
        return _caps[_currentEdition].getDescription();
    }

    public String getStartBanner() {
        // For the general mapper edition this gives the mapper name followed by " (7)".
        return getName() + " (" + getEdition() + ")";
    }

    public String getId() {
        return _caps[_currentEdition].getId();
    }

    public String getProperty(String key) {
        return _caps[_currentEdition].getProperty(key);
    }

    public Bundle getDefiningBundle() {
        return _caps[_currentEdition].getDefiningBundle();
    }

    public IProduct[] getProducts() {
        // Wraps the current slot, which TransformCapImpl allows by being an IProduct, in a
        // one-element array.
        return new IProduct[] { _caps[_currentEdition] };
    }

    public boolean isAllowRegister() {
        return false;
    }

    public boolean isAllowEval() {
        // The property check comes first, so tests can turn evaluation off for any edition.
        if (System.getProperty(TEST_NO_EVAL) != null) {
            return false;
        }
        // Asks the current edition about category 4, function bit 4096.
        return hasCapability(4, 4096);
    }

    public String getLicenseName() {
        return getDescription();
    }

    public int getCodeBaseId() {
        return 3;
    }

    public String getCodeBaseVersion() {
        return null;
    }

    public Date getCodeBaseDate() {
        return null;
    }

    public int getProductId() {
        return _currentEdition;
    }

    public Date getExpirationDate() {
        // Computed from the current time on each call, so it is always 30 days ahead of the moment
        // it is asked.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 30);
        return c.getTime();
    }

    public String getHostName() {
        // What computers are allowed to use the product - don't
        // mind what the computers' name is.
        return null;
    }

    public String getEvalLicenseFileName() {
        // The fixed prefix followed by the current edition number, so edition 10 gives a name
        // ending in "10".
        return ".xmlfuosd" + _currentEdition;

    }

    public void setLicenseUrl(URL url) {
        _licenseUrl = url;
    }

    // Return the stream or null if we can't find it
    protected InputStream checkLocal(String dir, String licName) {
        // Joins dir and name with the platform separator. On success the open stream is handed to
        // the caller, who must close it.
        String fileName = dir + File.separator + licName;
        try {
            return new BufferedInputStream(new FileInputStream(new File(
                    fileName)));
        } catch (IOException ex) {
            // A missing or unreadable file is expected, so it is logged only at debug level and
            // reported as null.
            if (_log.isDebugEnabled()) {
                _log.debug("getLicenseStream - missed at: " + fileName, ex);
            }
        }
        return null;

    }

    protected String getLicenseFileName() {

        // For edition 7 this is "tdm-des.lic"; with the test property set to "T1_" it becomes
        // "T1_tdm-des.lic".
        String name = getAbbrevName() + LICENSE_SUFFIX;
        String prefix = System.getProperty(TEST_NAME_PROP);

        if (prefix != null) {
            return prefix + name;
        }

        return name;
    }

    protected String getFromProperty(String property) {
        String urlStr = null;
        String osdtLicenseDir = System.getProperty(property);
        try {
            // Parsing is used only as a test: if the value is already a URL it is returned as
            // given.
            new URL(osdtLicenseDir);
            urlStr = osdtLicenseDir;
        } catch (MalformedURLException e) {
            File licDirFile = new File(osdtLicenseDir);
            // A value that is neither a URL nor an existing path yields null and a warning, so
            // callers must handle null.
            if (!licDirFile.exists()) {
                // Only complain (in the log) if its not a URL
                // and the file doesn't exist
                String message = property + " specified as: "
                        + licDirFile.getAbsolutePath() + " file does not exist";
                _log.warn(message);
                return null;
            }
            try {
                // Turns an existing local path into a file URL string, so callers get a URL in
                // both cases.
                urlStr = licDirFile.toURL().toString();
            } catch (MalformedURLException e1) {
                Util.impossible(e1);
            }
        }
        if (_log.isDebugEnabled()) {
            _log.debug("getLicenseStream - preferred set from: " + property
                    + ": " + urlStr);
        }
        return urlStr;
    }
}
