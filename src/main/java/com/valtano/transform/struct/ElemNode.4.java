package com.valtano.transform.struct;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.InvalidNameException;
import com.valtano.base.TreePath;
import com.valtano.transform.DesignException;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElemNode extends RuntimeElemNodeImpl implements NamespaceHolderElem, MergeNode {

    private static final Logger _log = LoggerFactory.getLogger(ElemNode.class);

    public static final String[] TEXT_ELEM_PROPS;

    /**
     * Exact, case-sensitive match; a null property never matches.
     */
    public static boolean isTextElemProp(String prop) {
        for (String propCheck : TEXT_ELEM_PROPS) {
            if (propCheck.equals(prop)) {
                return true;
            }
        }

        return false;
    }

    protected StructNode _structNode;

    public static final char[] VALID_NAME_START_CHARS;

    public static final char[] VALID_NAME_CHARS;

    public static final Object[] DF_TYPES_DEFAULT;

    // This holds an array of Objects for each data type
    public static Map DF_TYPES_TO_FORMATS;

    /**
     * A data type with no entry in DF_TYPES_TO_FORMATS gets DF_TYPES_DEFAULT.
     */
    public static Object[] getDataFormatValues(Integer dataTypeValue) {
        Object[] values = (Object[]) DF_TYPES_TO_FORMATS.get(dataTypeValue);
        if (values == null) {
            values = DF_TYPES_DEFAULT;
        }

        return values;
    }

    protected static final String[] _exprNamesStatic;

    protected static final String[] _exprDisplayNamesStatic;
    protected static final String[] _exprDisplayDescriptionsStatic;

    // Tests use this to check the validation of elements
    public static List<ElemNode> _testValidationList;
    public static int _testValidationCount;

    public static void resetTest() {
        resetTestValidation();
    }

    public static void resetTestValidation() {
        _testValidationCount = 0;
        _testValidationList = null;
    }

    /**
     * Validations are recorded only after this is called; resetTestValidation drops the list
     * again.
     */
    public static void startTrackingTestValidation() {
        _testValidationList = new ArrayList<ElemNode>();
    }

    public static List<ElemNode> getTestValidationList() {
        return _testValidationList;
    }

    private static class ValidationContext {
        public ExecutionStatusInternal _es;
        public Set _validatedElems = new HashSet();

        public Map<ElemNode, StructNode> _importerElemsToHookUp;

        // Check to see if we are already doing a conditional validation
        public boolean _inConditionalValidate;

        ValidationContext() {
        }
    }

    public static class ThreadContext {

        protected int _conditionalValidateIgnore;

        protected int _conditionalValidateAllow;

        protected int _modificationIgnore;

        // Use for structure validation
        protected ValidationContext _valContext;

        // Set this to disable the ExprNode parser validation
        private boolean _disableExprValidation;

        // If all the things that indicate that we need a thread context are finished
        // get rid of it.
        private boolean isThreadContextNeeded() {
            // Any open start/end pair or a live validation context keeps this thread's context.
            // The expression-validation flag is not counted, so it alone does not keep the context
            // alive.
            return _conditionalValidateAllow > 0 || _conditionalValidateIgnore > 0 || _modificationIgnore > 0
                    || _valContext != null;
        }

        /**
         * Removes the thread-local entry once every counter is back to zero and no validation
         * context is set, so idle threads do not keep a context.
         */
        public void maybeReleaseThreadContext() {
            if (!isThreadContextNeeded()) {
                _threadContext.remove();
            }
        }

        public void startCondValidateIgnore() {
            _conditionalValidateIgnore++;
            if (_log.isDebugEnabled()) {
                _log.debug("startCondValidateIgnore: " + _conditionalValidateIgnore);
            }
        }

        /**
         * Each end call must pair with an earlier start on the same thread. An extra end drives
         * the counter below zero and is reported as impossible.
         */
        public void endCondValidateIgnore() {
            _conditionalValidateIgnore--;
            if (_conditionalValidateIgnore < 0) {
                Util.impossible("Conditional validate ignore underflow: " + _conditionalValidateIgnore);
            }

            maybeReleaseThreadContext();

            if (_log.isDebugEnabled()) {
                _log.debug("endCondValidateIgnore: " + _conditionalValidateIgnore);
            }
        }

        public void startCondValidateAllow() {
            _conditionalValidateAllow++;
            if (_log.isDebugEnabled()) {
                _log.debug("startCondValidateAllow: " + _conditionalValidateAllow);
            }
        }

        public void endCondValidateAllow() {
            _conditionalValidateAllow--;
            if (_conditionalValidateAllow < 0) {
                Util.impossible("Conditional validate allow underflow: " + _conditionalValidateAllow);
            }

            maybeReleaseThreadContext();

            if (_log.isDebugEnabled()) {
                _log.debug("endCondValidateAllow: " + _conditionalValidateAllow);
            }
        }

        public void startModificationIgnore() {
            _modificationIgnore++;
            if (_log.isDebugEnabled()) {
                _log.debug("startModificationIgnore: " + _modificationIgnore);
            }
        }

        public void endModificationIgnore() {
            _modificationIgnore--;
            if (_modificationIgnore < 0) {
                Util.impossible("Modification ignore underflow: " + _modificationIgnore);
            }

            maybeReleaseThreadContext();

            if (_log.isDebugEnabled()) {
                _log.debug("endModificationIgnore: " + _modificationIgnore);
            }
        }

        public boolean isCondValidateIgnore() {
            if (_conditionalValidateIgnore > 0) {
                return true;
            }

            return false;
        }

        public boolean isCondValidateAllow() {
            if (_conditionalValidateAllow > 0) {
                return true;
            }

            return false;
        }

        public boolean isModificationIgnore() {
            if (_modificationIgnore > 0) {
                return true;
            }

            return false;
        }

        public ValidationContext getValContext() {
            return _valContext;
        }

        /**
         * Clearing the validation context is one of the points where the thread context may be
         * released.
         */
        public void setValContext(ValidationContext valContext) {
            _valContext = valContext;
            if (_valContext == null) {
                maybeReleaseThreadContext();
            }
        }

        public boolean isDisableExprValidation() {
            return _disableExprValidation;
        }

        public void setDisableExprValidation(boolean disableExprValidation) {
            _disableExprValidation = disableExprValidation;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("cond validate ignore: " + _conditionalValidateIgnore + "\n");
            sb.append("cond validate allow: " + _conditionalValidateAllow + "\n");
            sb.append("modification ignore: " + _modificationIgnore + "\n");

            return sb.toString();
        }
    }

    private static final ThreadLocal<ThreadContext> _threadContext;

    public static void startCondValidateIgnore() {
        _threadContext.get().startCondValidateIgnore();
    }

    public static void endCondValidateIgnore() {
        _threadContext.get().endCondValidateIgnore();
    }

    public static void startCondValidateAllow() {
        _threadContext.get().startCondValidateAllow();
    }

    public static void endCondValidateAllow() {
        _threadContext.get().endCondValidateAllow();
    }

    public static void startModificationIgnore() {
        _threadContext.get().startModificationIgnore();
    }

    public static void endModificationIgnore() {
        _threadContext.get().endModificationIgnore();
    }

    public static boolean isCondValidateIgnore() {
        return _threadContext.get().isCondValidateIgnore();
    }

    public static boolean isCondValidateAllow() {
        return _threadContext.get().isCondValidateAllow();
    }

    public static boolean isModificationIgnore() {
        return _threadContext.get().isModificationIgnore();
    }

    public static boolean isAnything() {
        if (isCondValidateAllow() || isCondValidateIgnore() || isModificationIgnore()) {
            return true;
        }

        return false;
    }

    public static String printThreadContext() {
        return _threadContext.get().toString();
    }

    public static String[] getExprNamesStatic() {
        return _exprNamesStatic;
    }

    public static String[] getExprDisplayNamesStatic() {
        return _exprDisplayNamesStatic;
    }

    public static String[] getExprDisplayDescriptionsStatic() {
        return _exprDisplayDescriptionsStatic;
    }

    /**
     * Counts every element created, including ones built only for comparison or copying.
     */
    public ElemNode(BaseTypeNode type) {
        super(type);
        getTransformCounters()._elemCreation++;

    }

    public void initNodeState() {
        super.initNodeState();
        // A fresh node has icon type -1 and copy rule 0 until set otherwise.
        setIconType(-1);
        _inheritsFromCopyRule = 0;
    }

    public RuntimeElemNode getRootElem() {
        return getStructNode().getRootElem();
    }

    public RepRuntime getRepRuntime() {
        // Expression 5 is expected to hold an IoNode function, whose rep name picks the rep.
        // Without that expression the rep comes from the element this one inherits from, and
        // otherwise there is none.
        ExprNode exprNode = getExpr(5);
        StructNode structNode = IoNode.getStructForExprHolder(this);

        if (exprNode != null) {
            // We find the rep runtime by digging it out of the IoNode expression.
            IoNode ioNode = (IoNode) exprNode.getFunc();

            RepNode repNode = structNode.getRepByName(ioNode.getRepName());
            if (repNode != null) {
                return repNode.getRepRuntime();
            }

            // If there is no rep with that name, assume its the default
            return structNode.getEffectiveRepRuntime();
        } else {
            if (hasInheritsFrom()) {
                return getInheritsFrom().getEffectiveRepRuntime();
            }
        }

        return null;
    }

    public RepRuntime getEffectiveRep() {

        // The IO rep at index 0 wins; the struct's main effective rep is the fallback.
        RepRuntime rep = getEffectiveIoRep(0);

        if (rep == null) {
            rep = getMainEffectiveRep();
        }

        return rep;

    }

    public RepRuntime getMainEffectiveRep() {
        return getStructNode().getEffectiveRepRuntime();
    }

    public RepRuntime getRuntimeMainRep() {
        return getMainEffectiveRep();
    }

    protected void checkForEmptyName(String newName) throws InvalidNameException {
        // A null name is always rejected. Element type 5 also accepts a name that is blank after
        // stripping; every other case goes to the superclass check.
        if (newName == null) {
            throw new InvalidNameException(Messages.ElemNode_NameEmpty, 4);
        }

        if (_elemType == 5) {
            // Allows blanks
            if (StringUtils.strip(newName).equals("")) {
                return;
            }
        }

        super.checkForEmptyName(newName);
    }

    public void markUsed() {

    }

    public boolean allowShow() {
        // Only shown for normal elements
        if (getElemType() != 0) {
            return false;
        }

        if (containsOnlyAttributesOrValues()) {
            return false;
        }

        return true;
    }

    public void setNameAndNamespace(String localname, NamespaceNode nsNode) {
        setNameNoCheck(localname);
        if (nsNode != null) {
            // A null namespace node leaves the current namespace index as it is. The name itself
            // is stored without any character or rename check.
            setNamespaceIndex(getStructNode().addElemNamespace(nsNode, this));
        }
    }

    public void setNameAndNamespaceUri(String localName, String namespaceUri) {

        setNameNoCheck(localName);
        // An empty namespace URI skips the check
        if (namespaceUri == null || !namespaceUri.equals("")) {
            getStructNode().getNsHolderDelegate(this).checkName(this, localName, namespaceUri,
                    getStructNode().getXmlRepRuntime(null));
        }
    }

    public void setNamespaceUri(String namespaceUri, XmlRepRuntimeImpl xmlRepNode) {

        getStructNode().getNsHolderDelegate(this).checkNamespaceUri(this, namespaceUri, xmlRepNode);
    }

    public static final String NSCHECK_NO_REP_MSG;

    public void checkNameChars(String name) {

        if (getElemType() == 5) {
            return;
        }

        checkNameCharsStatic(name);
    }

    /**
     * The name must have at least one character, since the first one is read directly. The first
     * character must be a valid start character, and every character, the first included, must be
     * a valid name character. The two failures use different codes (2 and 1).
     */
    public static void checkNameCharsStatic(String name) {
        char first = name.charAt(0);

        boolean found = false;
        for (int i = 0; i < VALID_NAME_START_CHARS.length; i++) {
            if (VALID_NAME_START_CHARS[i] == first) {
                found = true;
                break;
            }
        }

        if (!found) {
            String error = NLS.bind(Messages.ElemNode_FirstCharacter_A, name);
            if (_log.isDebugEnabled()) {
                _log.debug(error);
            }
            throw new InvalidNameException(error, 2);
        }

        if (!StringUtils.containsOnly(name, VALID_NAME_CHARS)) {
            String error = NLS.bind(Messages.ElemNode_IllegalCharacter_A, name);
            if (_log.isDebugEnabled()) {
                _log.debug(error);
            }
            throw new InvalidNameException(error, 1);
        }

    }

    /**
     * Only the listed punctuation and the space are turned into underscores, so "my name" becomes
     * "my_name". The result is not checked again. Element type 5 skips the check, so its names
     * come back unchanged.
     */
    public String checkAndFixNameChars(String name) {
        try {
            checkNameChars(name);
            return name;
        } catch (InvalidNameException e) {
            return StringUtils.replaceChars(name, "!@#$%^&*()|\\'\";?/][{}~`+=><, ",
                    "_______________________________");
        }
    }

    public static String checkAndFixNameCharsStatic(String name) {
        try {
            checkNameCharsStatic(name);
            return name;
        } catch (InvalidNameException e) {
            return StringUtils.replaceChars(name, "!@#$%^&*()|\\'\";?/][{}~`+=><, ",
                    "_______________________________");
        }
    }

    /**
     * Namespace checks need an XML rep; without one, a DesignException names the struct.
     */
    protected XmlRepRuntimeImpl getAndCheckXmlRepRuntime() {
        XmlRepRuntimeImpl xmlRep = getStructNode().getXmlRepRuntime(this);
        if (xmlRep == null) {
            throw new DesignException(112, NSCHECK_NO_REP_MSG + getStructNode() + ".");
        }
        return xmlRep;
    }

    protected String checkNameNamespace(String name) {
        return getStructNode().getNsHolderDelegate(this).checkName(this, name, getAndCheckXmlRepRuntime());
    }

    /**
     * Order matters. Characters are checked first, then the rename rule, then the namespace check,
     * which may return a changed name that is what gets stored. A null name skips the character
     * and namespace checks.
     */
    public void setName(String name) {

        // Check the name characters first
        if (name != null) {
            checkNameChars(name);
        }

        // The rename rule applies only when an existing name is replaced by a different one;
        // setting the first name is always allowed.
        if (_name != null && !StringUtils.equals(_name, name) && isNameChangeForbidden()) {
            String error = Messages.ElemNode_CantRenameElemInChild;
            _log.debug(error);
            throw new DesignException(111, error);
        }

        if (needsNsCheck(name)) {
            name = checkNameNamespace(name);
        }

        setNameNoCheck(name);
    }

    public void setNameNoCheck(String name) {
        super.setName(name);
    }

    public boolean needsNsCheck(String name) {
        // Only prefixed names of element types other than 5 need the namespace check.
        if (name != null && getElemType() != 5) {
            // A name with a namespace prefix needs the namespace checked
            if (name.indexOf(':') >= 0) {
                return true;
            }
        }

        return false;
    }

    protected void setMainNodeNeedsRootIoExpr(boolean needs) {
        _structNode.setNeedsRootIoExpr(this, needs);
    }

    public boolean isIdEqualToDerived(BaseNode derived, CompareTreesContext context) {

        RuntimeElemNode derivedNsHolderElem = (RuntimeElemNode) derived;

        if (context != null) {
            // If both flags are set, the namespace-free comparison (0x20000) takes precedence over
            // the one that checks namespaces (0x1000).
            if ((context._userData & 0x20000) != 0) {
                // Compare without considering namespaces
                if (isIdEqual(derivedNsHolderElem, (TransformCompareTreesContext) context, false)) {
                    return true;
                }

                // A cloned derived element may still match through its saved copy
                ElemNode derivedElem = (ElemNode) derived;
                // Copy rule 31 with a saved derived copy gives a second chance to match against
                // that copy.
                if (derivedElem.hasInheritsFrom()
                        && derivedElem.getInheritsFromCopyRule() == 31
                        && derivedElem.getSavedDerivedCopy() != null) {
                    derivedNsHolderElem = derivedElem.getSavedDerivedCopy();
                    if (isIdEqual(derivedNsHolderElem, (TransformCompareTreesContext) context, false)) {
                        return true;
                    }
                }

                return false;
            } else if ((context._userData & 0x1000) != 0) {
                boolean retVal = isIdEqual(derivedNsHolderElem, (TransformCompareTreesContext) context, true);
                // Mark a matching element as used
                if (retVal) {
                    derivedNsHolderElem.markUsed();
                }

                return retVal;
            }
        }

        // Don't use namespace in general
        return isIdEqual(derivedNsHolderElem, null, false);
    }

    private boolean isIdEqual(NamespaceHolderElem other, TransformCompareTreesContext context,
            boolean considerNamespace) {

        String localName = getLocalName();
        // A local name that already carries a prefix is compared as a whole against the other
        // element's qualified name, and namespaces are not consulted.
        if (localName != null && localName.indexOf(':') >= 0) {
            // Just use the name
            if (!StringUtils.equals(localName, other.getName())) {
                return false;
            }

            return true;
        }

        if (!StringUtils.equals(localName, other.getLocalName())) {
            return false;
        }

        if (!considerNamespace) {
            return true;
        }

        // If neither element is visible, the namespaces are not compared.
        if (!isVisible() && !other.isVisible()) {
            // Don't do namespace checking if NONE of them are visible
            return true;
        }

        String namespaceUri = getNamespaceUri();
        String otherNamespaceUri = other.getNamespaceUri();
        if (!StringUtils.equals(namespaceUri, otherNamespaceUri)) {
            // Its ok to differ if there is no namespace here apart from the default
            if (getElemType() == 1 && getNamespaceUri(true) == null) {
                return true;
            }

            // When auto-fix is allowed, the mismatch counts as a match. The other element takes
            // this element's URI and is marked modified, and a transient status item records both
            // URIs; its side comes from the low two bits of the context user data.
            if (context != null && context._autoFixNamespaceMismatch) {
                // We are allowed to fix namespace mismatches, do so
                StatusItemImpl se = context._results.addItem(2, 16);
                se.setTransient(true);
                se.setText(NLS.bind(Messages.ElemNode_SourceNodeNamespaceUri, namespaceUri) + " " +
                        NLS.bind(Messages.ElemNode_UriThatWasReplaced, otherNamespaceUri));
                se.addNode(other);
                se.addNode(105, this);
                se.setSide(context._userData & 3);

                // Replace the namespace of the OTHER one
                other.setNamespaceUri(namespaceUri, getStructNode().getXmlRepRuntime(null));
                other.modified(0);
                return true;
            }

            return false;
        }

        return true;
    }

    public String getLocalName() {
        return _name;
    }

    public String getName() {
        // Before the struct link is set, the plain stored name is returned; afterwards the struct
        // builds the qualified name.
        if (getStructNode() == null) {
            // the struct link is not set yet, just return the plain name
            return super.getName();
        }

        return getStructNode().getElemQName(super.getName(), this);
    }

    public String getName(Map<String, NamespaceNode> nsNodeMap) {
        return getName(nsNodeMap, null);
    }

    public String getName(Map<String, NamespaceNode> nsNodeMap, String namespaceUri) {
        // The namespaceUri argument is not used; the element's runtime namespace URI is.
        return NamespaceHolderDelegate.makeQName(this, nsNodeMap, getNamespaceUriForRuntime(), getLocalName());
    }

    public String getNamespaceUri() {
        return getNamespaceUri(false);
    }

    public String getNamespaceUri(boolean ignoreDefault) {
        if (getStructNode() == null) {
            return null;
        }

        // Without a namespace index, the default namespace is ignored for this element type
        if (_elemType == 1 && getNamespaceIndex() == 0) {
            ignoreDefault = true;
        }

        return getStructNode().getElemNamespaceUri(this, ignoreDefault);
    }

    public NamespaceNode getNamespaceNode() {
        if (getStructNode() == null) {
            return null;
        }

        return getStructNode().getElemNamespace(this);
    }

    public String getXpathName(Map<String, NamespaceNode> nsNodeMap, String namespaceUri, int options,
            int qualifyingIndexOffset) {
        // The caller's namespace URI is replaced by this element's runtime URI.
        namespaceUri = getNamespaceUriForRuntime();

        return super.getXpathName(nsNodeMap, namespaceUri, options, qualifyingIndexOffset);
    }

    protected boolean getNodeNameIndexComparator(BaseNode other) {
        ElemNode otherElem = (ElemNode) other;
        // Only siblings of the same element type count toward the name index.
        if (getElemType() == otherElem.getElemType()) {
            return true;
        }

        return false;
    }

    /**
     * Returns the struct node held directly by this element.
     */
    public BaseMainNode getMainNode() {
        return _structNode;
    }

    public boolean isRetainThisDeletedNode() {

        // A deleted node is retained only while it inherits from something.
        if (isInheritsFromSomething()) {
            return true;
        }

        return false;
    }

    /**
     * Builds one segment per visible ancestor. For example, URI "urn:a" and local name "order"
     * give "/urn:a:order" followed by the bracketed node index. A blank URI is left out, and with
     * no visible path the result is "".
     */
    public static String getVisiblePathWithNamespaces(NamespaceHolderElem nsElem) {

        TreePath tp = nsElem.getVisibleTreePathToRoot();
        if (tp == null) {
            return "";
        }

        StringBuffer s = new StringBuffer();
        int m = tp.getPathCount();
        for (int c = 0; c < m; c++) {
            NamespaceHolderElem nsPathElem = (NamespaceHolderElem) tp.getPathComponent(c);
            s.append("/");
            String uri = nsPathElem.getNamespaceUriForRuntime();
            if (StringUtils.isNotBlank(uri)) {
                s.append(uri);
                s.append(":");
            }

            s.append(nsPathElem.getLocalName());
            nsPathElem.appendNodeIndex(s, '[', ']');
        }

        return s.toString();

    }

    public List getReadOnlyVisibleChildren() {
        // Children may be taken from another element. Pointing at itself would recurse without
        // end, so that case is treated as impossible.
        if (_useChildrenOf == this) {
            Util.impossible("_useChildrenOf == this: " + this);
        }

        if (_useChildrenOf != null) {
            return _useChildrenOf.getReadOnlyVisibleChildren();
        }

        return super.getReadOnlyVisibleChildren();
    }

    public List getReadOnlyChildren() {
        if (_useChildrenOf == this) {
            Util.impossible("_useChildrenOf == this: " + this);
        }

        if (_useChildrenOf != null) {
            return _useChildrenOf.getReadOnlyChildren();
        }

        return super.getReadOnlyChildren();
    }

    public List getVisibleChildren() {
        if (_useChildrenOf == this) {
            Util.impossible("_useChildrenOf == this: " + this);
        }

        if (_useChildrenOf != null) {
            return _useChildrenOf.getVisibleChildren();
        }

        return super.getVisibleChildren();
    }
}
