/*
 * Parses one status XML string into a DOM and answers lookups of groups, objects and values by
 * name or by zero-based index, turning each value into a six-field tuple built from the shared
 * descriptor. Name lookups run XPath queries against the root element through a resolver that
 * binds only the prefix x, and their answers are kept in per-instance maps so each query runs at
 * most once per key. Index overloads first turn indices into names through the group, object and
 * message name lists, then call the name-based methods. A timestamp comes from the nearest
 * SourceTimestamp attribute up the tree, or the current time if none exists, and toXml rebuilds a
 * document from the same accessors.
 */
package com.zalvazo.status;

import com.zalvazo.client.CcxNamespaceURI;
import com.zalvazo.toolbox.Toolbox;
import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.impl.TupleFieldValueTime;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * StatusInfoImpl is an implementation of StatusInfo that parses and navigates XML
 * with a <code>Status</code> root element whose child elements are groups. Each group
 * holds <code>Object</code> elements with a <code>Name</code> attribute, and each object
 * holds <code>Value</code> elements with a <code>Name</code> attribute and text content.
 * Any element may carry a <code>SourceTimestamp</code> attribute in microseconds;
 * elements without one inherit the timestamp of their nearest ancestor.
 */
public class StatusInfoImpl implements StatusInfo, CcxNamespaceURI {
	
	/**
	 * Shared by every instance; each tuple made in cacheMessage is built from it, so the field
	 * order in tdStr fixes the order of the values passed to makeNewTuple.
	 */
	static TupleDescriptor td;
	
	static {
		// Reading tdStr before its declaration works because it is a compile-time constant that
		// the compiler inlines; a parse failure becomes IllegalStateException, which stops the
		// class from initializing.
		try {
			td = Toolbox.readTupleDescriptorFromString(StatusInfoImpl.tdStr);
		}
		catch (Throwable e) {
			throw new IllegalStateException("Could not load status message descriptor: " + e);
		}
	}
	
	/**
	 * The fields are SourceTimestamp, ObjectID, ObjectID2, MessageGroup, MessageName and Value, in
	 * that order; cacheMessage fills them by position and leaves ObjectID2 null.
	 */
	private static final String tdStr = 
		"<TupleDescriptor xmlns=\"http://www.zalvazo.com/cpx/2004/03/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Name=\"Schema_0_TD\">"  +
		"   <Field Name=\"SourceTimestamp\" xsi:type=\"TimeFieldType\" />" + 
		"   <Field Name=\"ObjectID\" xsi:type=\"StringFieldType\"/>" + 
		"   <Field Name=\"ObjectID2\" xsi:type=\"StringFieldType\"/>" +
		"   <Field Name=\"MessageGroup\" xsi:type=\"StringFieldType\"/>" +
		"   <Field Name=\"MessageName\" xsi:type=\"StringFieldType\"/>" +
		"   <Field Name=\"Value\" xsi:type=\"StringFieldType\"/>" +
		"</TupleDescriptor>";
	
	/**
	 * In XPath 1.0 an unprefixed step matches only elements in no namespace, so every query here
	 * writes its steps as x:Name and this resolver binds x to the status namespace.
	 */
	private static PrefixResolver prfxRslvr = new PrefixResolver() {
		public boolean handlesNullPrefixes() {
			return false;
		}
		public String getBaseIdentifier() {
			return "x";
		}
		public String getNamespaceForPrefix(String prefix) {
			if (prefix.equals("x"))
				return (CCX_NS_URI);
			// Any other prefix throws, so no query may use a prefix other than x.
			throw new IllegalStateException("unexpected workspace received: " + prefix);
		}
		public String getNamespaceForPrefix(String prefix, Node nodeContext) {
			return getNamespaceForPrefix(prefix);
		}
	};
	
	/**
	 * The document element of the parsed input; every XPath query is evaluated against it.
	 */
	private Element root;
	/**
	 * Root timestamp, fixed at construction; when the root has no SourceTimestamp it is the time
	 * of parsing.
	 */
	private Timestamp ts;
	private String sourceXml;
	
	/**
	 * Also holds null for keys whose lookup failed, so a miss is remembered and its queries are
	 * not run again.
	 */
	private Map cache =       // Map<SOKey, Tuple>;
		new HashMap();
	
	/**
	 * Null until first needed; cacheGroups fills it in document order, and that order defines the
	 * group indices.
	 */
	private ArrayList groupList = null;  // List<String>
	
	/**
	 * Maps a group name to its object names in document order; an object's index is its position
	 * in that list.
	 */
	private Map groupObjectCache = // Map<String, List>
		new HashMap();                  // List<String>
	
	/**
	 * Maps a group name to a map from object name to its value names, in document order.
	 */
	private Map messageCache = // Map<String, Map<String, List>>
		new HashMap();         // Map<String, List<String>>
	
	
	// Builds an XPath string literal for any value, including values containing quotes
	private static String xpathLiteral(String value) {
		// String.valueOf turns null into the text "null", which is then quoted like any other
		// value.
		String s = String.valueOf(value);
		// Example: it's holds a single quote but no double quote, so it is returned wrapped in
		// double quotes.
		if (s.indexOf('\'') < 0) return "'" + s + "'";
		if (s.indexOf('"') < 0) return "\"" + s + "\"";
		// Holding both quote kinds, the value is split on ' and rejoined with concat; for a'b"c
		// the result is concat('a', "'", 'b"c').
		StringBuffer sb = new StringBuffer("concat(");
		// Limit -1 keeps trailing empty parts, so a value ending in ' still gets its last quote,
		// as in concat('a', "'", '').
		String[] parts = s.split("'", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) sb.append(", \"'\", ");
			sb.append("'").append(parts[i]).append("'");
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Checks the group, then the object, then the value with three separate queries, so the
	 * exception names the first level that is missing. Each level must match exactly one element;
	 * zero or several matches count as missing.
	 */
	private Tuple cacheMessage(String group, String objectId, String name) throws Exception {
		SOKey key = new SOKey(group, objectId, name);

		Tuple ret = null;
		// containsKey rather than a null test, so a cached miss returns null at once instead of
		// being queried again.
		if (cache.containsKey(key)) {
			ret = (Tuple) cache.get(key);
			return ret;
		}
		try {
			// check group
			String xpExpGrp = "/x:Status/x:" + group;
			// The group name goes into the path as an element step, not as a quoted literal, so
			// only object and value names pass through xpathLiteral.
			XObject resGrp = XPathAPI.eval(root, xpExpGrp, prfxRslvr);
			NodeList grps = resGrp.nodelist();
			Node grpNode = null;
			if (grps.getLength() == 1) {
				grpNode = grps.item(0);
				if (grpNode.getNodeType() != Node.ELEMENT_NODE) {
					grpNode = null;
				}
			}
			if (grpNode == null) {
				throw new GroupNotFoundException(group);
			}

			// check obj
			String xpExpObject = "/x:Status/x:" + group + "/x:Object[@Name=" + xpathLiteral(objectId) + "]";
			XObject resObj = XPathAPI.eval(root, xpExpObject, prfxRslvr);
			NodeList objs = resObj.nodelist();
			Node objNode = null;
			if (objs.getLength() == 1) {
				objNode = objs.item(0);
				if (objNode.getNodeType() != Node.ELEMENT_NODE) {
					objNode = null;
				}
			}
			if (objNode == null) {
				throw new ObjectNotFoundException(group, objectId);
			}

			// check value
			String xpExpVal = "/x:Status/x:" + group + "/x:Object[@Name=" + xpathLiteral(objectId) + "]/x:Value[@Name=" + xpathLiteral(name) + "]";
			XObject resVal = XPathAPI.eval(root, xpExpVal, prfxRslvr);
			NodeList nlst = resVal.nodelist();
			Node nd = null;
			if (nlst.getLength() == 1) {
				nd = nlst.item(0);
				if (nd.getNodeType() != Node.ELEMENT_NODE) {
					nd = null;
				}
			}
			if (nd == null) {
				throw new MessageNotFoundException(group, objectId, name);
			}

			// The tuple's time is the Value element's own SourceTimestamp, or one inherited from
			// the Object, group or root.
			Timestamp ts = getTimestampFromNode((Element) nd);
			NodeList children = nd.getChildNodes();
			StringBuffer sb = new StringBuffer();
			// Only direct text children are joined; text inside any child element of the Value is
			// left out.
			for (int i = 0; i < children.getLength(); i++) {
				if (children.item(i).getNodeType() == Node.TEXT_NODE) {
					sb.append(children.item(i).getNodeValue());
				}
			}
			// Values follow the descriptor's order: time, object name, null for ObjectID2, group,
			// value name, text.
			ret = td.makeNewTuple(
					ts, 
					Arrays.asList(
							new Object[] {
									new TupleFieldValueTime(ts.toMicroSeconds()),
									objectId, null, group, name, sb.toString()
							}));
			return ret;
		}
		finally {
			// Runs on success and on every exception; after a failure ret is still null, so the
			// miss itself is cached.
			cache.put(key, ret);
		}
	}

	/**
	 * Every element child of the root counts as a group, named by its node name. A
	 * TransformerException leaves groupList empty rather than null, so the query is not retried.
	 */
	private void cacheGroups() {
		groupList = new ArrayList();
		try {
			String xpathExpression = "/x:Status/*";
			XObject res = XPathAPI.eval(root, xpathExpression, prfxRslvr);
			NodeList nlst = res.nodelist();
			for (int i = 0; i < nlst.getLength(); i++) {
				Node nd = nlst.item(i);
				if (nd.getNodeType() == Node.ELEMENT_NODE) {
					groupList.add(nd.getNodeName());
				}
			}
		}
		catch (TransformerException e) {
		}
	}

	/**
	 * Stores an empty list for the group and object before querying, so an unknown group or object
	 * ends up with an empty list and a count of zero.
	 */
	private void cacheMessages(String group, String objectId) {
		ArrayList objList = new ArrayList();
		if (!messageCache.containsKey(group)) {
			messageCache.put(group, new HashMap());
		}
		Map m = (Map) messageCache.get(group);
		m.put(objectId, objList);
		try {
			String xpathExpression = "/x:Status/x:" + group + "/x:Object[@Name=" + xpathLiteral(objectId) + "]/x:Value";
			XObject res = XPathAPI.eval(root, xpathExpression, prfxRslvr);
			NodeList nlst = res.nodelist();
			for (int i = 0; i < nlst.getLength(); i++) {
				Node nd = nlst.item(i);
				if (nd.getNodeType() == Node.ELEMENT_NODE) {
					// getAttribute returns the empty string when Name is absent, so a Value
					// without a name is listed as "".
					String objName = ((Element) nd).getAttribute("Name");
					objList.add(objName);
				}
			}
		}
		catch (TransformerException e) {
		}
	}
	
	/**
	 * Stores the list before querying, so an unknown group or a failed query leaves an empty list
	 * and a count of zero rather than a missing entry.
	 */
	private void cacheObjects(String group) {
		ArrayList objList = new ArrayList();
		groupObjectCache.put(group, objList);
		try {
			String xpathExpression = "/x:Status/x:" + group + "/x:Object";
			XObject res = XPathAPI.eval(root, xpathExpression, prfxRslvr);
			NodeList nlst = res.nodelist();
			for (int i = 0; i < nlst.getLength(); i++) {
				Node nd = nlst.item(i);
				if (nd.getNodeType() == Node.ELEMENT_NODE) {
					String objName = ((Element) nd).getAttribute("Name");
					objList.add(objName);
				}
			}
		}
		catch (TransformerException e) {
		}
	}

	/**
	 * Recurses upward: for a Value and an Object without the attribute under a group with
	 * SourceTimestamp="1500", the result is 1500 microseconds. The root's parent is the Document
	 * node, not an element, so a tree with no such attribute gives the current time; a non-numeric
	 * attribute throws NumberFormatException.
	 */
	private Timestamp getTimestampFromNode(Element nd) {
		if (nd.hasAttribute("SourceTimestamp")) {
			return Timestamp.newInstanceFromMicroSeconds(
					Long.parseLong(nd.getAttribute("SourceTimestamp")));
		}
		else {
			Node parent = nd.getParentNode();
			if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
				return getTimestampFromNode((Element) parent);
			}
			else {
				return Timestamp.currentTimestamp();
			}
		}
	}

	/**
	 * A cached miss comes back as null without an exception, so it is turned into
	 * MessageNotFoundException here; StatusException subtypes pass through, and any other failure
	 * is wrapped in StatusException.
	 */
	public Tuple getMessage(String group, String objectId, String name) throws StatusException {
		try {
			Tuple ret = cacheMessage(group, objectId, name);
			if (ret == null) throw new MessageNotFoundException(group, objectId, name); 
			return ret;
		}
		catch (StatusException e) {
			throw e;
		}
		catch (Exception e) {
			throw new StatusException("Error retreiving message: " + e, e);
		}
	}

	/**
	 * A first miss throws and a cached miss returns null; both give false.
	 */
	public boolean hasMessage(String group, String objectId, String name) {
		try {
			return null != cacheMessage(group, objectId, name);
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * @see com.zalvazo.status.StatusInfo#getValue(java.lang.String, java.lang.String, java.lang.String)
	 */
	public String getValue(String group, String objectId, String name) throws StatusException {
		try {
			Tuple t = getMessage(group, objectId, name);
			// A failure other than StatusException, such as a missing Value field, is reported as
			// MessageNotFoundException.
			return t.getValue("Value").toString();
		}
		catch (StatusException e) {
			throw e;
		}
		catch (Exception e) {
			throw new MessageNotFoundException(group, objectId, name);
		}
	}

	/**
	 * @see com.zalvazo.status.StatusInfo#getValue(java.lang.String, java.lang.String, java.lang.String)
	 */
	public String getValue(int groupNdx, int objectNdx, int msgNdx) throws StatusException {
		// Each index is resolved to a name first, so an index that is out of range fails there
		// with its own not-found exception.
		return getValue(getGroupName(groupNdx), getObjectName(groupNdx, objectNdx), getMessageName(groupNdx, objectNdx, msgNdx));
	}

	/**
	 * @see com.zalvazo.status.StatusInfo#getGroupCount()
	 */
	public int getGroupCount() {
		if (groupList == null) cacheGroups();
		return groupList.size();
	}

	public String getGroupName(int pos) throws GroupNotFoundException {
		try {
			// Called only to fill groupList; an index outside the list, negative included, throws
			// inside get and becomes GroupNotFoundException.
			getGroupCount();
			return (String) groupList.get(pos);
		}
		catch (Exception e) {
			throw new GroupNotFoundException(pos);
		}
	}

	/**
	 * @see com.zalvazo.status.StatusInfo#getTimestamp()
	 */
	public Timestamp getTimestamp() {
		return ts;
	}

	public int getObjectCount(String group) throws GroupNotFoundException {
		// cacheObjects always stores a list, so an unknown group gives a count of zero here.
		if (!groupObjectCache.containsKey(group)) cacheObjects(group);
		
		List list = null;
		try {
			list = (List) groupObjectCache.get(group);
		}
		catch (Exception e) {
		}
		if (list == null) throw new GroupNotFoundException(group);
		return list.size();
	}

	public int getObjectCount(int i) throws GroupNotFoundException {
		return getObjectCount(getGroupName(i));
	}
	
	public String getObjectName(String group, int i) throws GroupNotFoundException, ObjectNotFoundException {
		if (!groupObjectCache.containsKey(group)) cacheObjects(group);
		
		List list = null;
		try {
			list = (List) groupObjectCache.get(group);
		}
		catch (Exception e) {
		}
		if (list == null) throw new GroupNotFoundException(group);
		try {
			return (String) list.get(i);
		}
		catch (Exception e) {
			throw new ObjectNotFoundException(group, i);
		}
	}

	public String getObjectName(int i, int j) throws GroupNotFoundException, ObjectNotFoundException {
		return getObjectName(getGroupName(i), j);
	}
	
	public int getMessageCount(String group, String objectId) throws GroupNotFoundException, ObjectNotFoundException {
		// Queries only when the group, or the object under it, has not been looked up yet;
		// otherwise the stored list is reused.
		if (!messageCache.containsKey(group) || !((Map) messageCache.get(group)).containsKey(objectId))
			cacheMessages(group, objectId);
		
		Map map = null;
		List list = null;
		
		try {
			map = (Map) messageCache.get(group);
		}
		catch (Exception e) {
		}
		if (map == null) throw new GroupNotFoundException(group);
		try {
			list = (List) map.get(objectId);
		}
		catch (Exception e) {
		}
		if (list == null) throw new ObjectNotFoundException(group, objectId);
		return list.size();
	}

	public int getMessageCount(String group, int objectNdx) throws GroupNotFoundException, ObjectNotFoundException {
		return getMessageCount(group, getObjectName(group, objectNdx));
	}

	public int getMessageCount(int i, int j) throws GroupNotFoundException, ObjectNotFoundException {
		// The group index is resolved twice, once for the group name and once inside the object
		// name lookup.
		return getMessageCount(getGroupName(i), getObjectName(getGroupName(i), j));
	}

	public int getMessageCount(int groupIndex, String objectName) throws GroupNotFoundException, ObjectNotFoundException {
		return getMessageCount(getGroupName(groupIndex), objectName);
	}

	/**
	 * Uses the same cached list as getMessageCount, so index i means the i-th Value element of
	 * that object in document order.
	 */
	public String getMessageName(String group, String objectId, int i) throws StatusException {
		if (!messageCache.containsKey(group) || !((Map) messageCache.get(group)).containsKey(objectId))
			cacheMessages(group, objectId);
		Map grpMap = null;
		try {
			grpMap = (Map) messageCache.get(group);
		}
		catch (Exception e) {
		}
		if (grpMap == null) throw new GroupNotFoundException(group);
		List list = null;
		try {
			list = (List) grpMap.get(objectId);
		}
		catch (Exception e) {
		}
		if (list == null) throw new ObjectNotFoundException(group, objectId);
		try {
			return (String) list.get(i);
		}
		catch (Exception e) {
			throw new MessageNotFoundException(group, objectId, i);
		}
	}

	public String getMessageName(String group, int i, int j) throws StatusException {
		return getMessageName(group, getObjectName(group, i), j);
	}
	
	public String getMessageName(int i, int j, int k) throws StatusException {
		return getMessageName(getGroupName(i), getObjectName(getGroupName(i), j), k);
	}

	public Tuple getMessage(String group, String objectId, int i) throws StatusException {
		// The index is resolved to a value name and the lookup then goes by name, so the tuple
		// comes from the same cache as the name overloads.
		return getMessage(group, objectId, getMessageName(group, objectId, i));
	}

	public boolean hasMessage(String groupName, String objectName, int messageIndex) {
		try	{
			return hasMessage(groupName, objectName, getMessageName(groupName, objectName, messageIndex));
		}
		catch (Exception e) {
			return false;
		}
	}

	public String getValue(String groupName, String objectName, int messageIndex) throws StatusException {
		try	{
			return getValue(groupName, objectName, getMessageName(groupName, objectName, messageIndex));
		}
		catch (StatusException e) {
			throw e;
		}
		catch (Exception e) {
			throw new MessageNotFoundException(groupName, objectName, messageIndex);
		}
	}

	public Tuple getMessage(String groupName, int objectIndex, String messageName) throws StatusException {
		try {
			return getMessage(groupName, getObjectName(groupName, objectIndex), messageName);
		}
		catch (StatusException e) {
			throw e;
		}
		catch (Exception e) {
			throw new MessageNotFoundException(groupName, objectIndex, messageName);
		}
	}

	public boolean hasMessage(String groupName, int objectIndex, String messageName) {
		try {
			return hasMessage(groupName, getObjectName(groupName, objectIndex), messageName);
		}
		catch (Exception e) {
			return false;
		}
	}

	public String getValue(String groupName, int objectIndex, String messageName) throws StatusException {
		try {
			return getValue(groupName, getObjectName(groupName, objectIndex), messageName);
		}
		catch (StatusException e) {
			throw e;
		}
		catch (Exception e) {
			throw new MessageNotFoundException(groupName, objectIndex, messageName);
		}
	}

	public Tuple getMessage(int groupIndex, String objectName, String messageName) throws StatusException {
		try {
			return getMessage(getGroupName(groupIndex), objectName, messageName);
		}
		catch (StatusException e) {
			throw e;
		}
		catch (Exception e) {
			throw new MessageNotFoundException(groupIndex, objectName, messageName);
		}
	}

	public boolean hasMessage(int groupIndex, String objectName, String messageName) {
		try {
			return hasMessage(getGroupName(groupIndex), objectName, messageName);
		}
		catch (Exception e) {
			return false;
		}
	}

	public String getValue(int groupIndex, String objectName, String messageName) throws StatusException {
		try {
			return getValue(getGroupName(groupIndex), objectName, messageName);
		}
		catch (StatusException e) {
			throw e;
		}
		catch (Exception e) {
			throw new MessageNotFoundException(groupIndex, objectName, messageName);
		}
	}

	public Tuple getMessage(String group, int i, int j) throws StatusException {
		try {
			return getMessage(group, getObjectName(group, i), j);
		}
		catch (StatusException e) {
			throw e;
		}
		catch (Exception e) {
			throw new MessageNotFoundException(group, i, j);
		}
	}

	public boolean hasMessage(String groupName, int objectIndex, int messageIndex) {
		try {
			// Passes the object index to the (String, int, int) getMessageName overload, so the
			// object name is resolved a second time there.
			return hasMessage(groupName, getObjectName(groupName, objectIndex), getMessageName(groupName, objectIndex, messageIndex));	
		}
		catch (Exception e) {
			return false;
		}
	}

	public String getValue(String groupName, int objectIndex, int messageIndex) throws StatusException {
		try {
			return getValue(groupName, getObjectName(groupName, objectIndex), getMessageName(groupName, getObjectName(groupName,  objectIndex), messageIndex));
		}
		catch (StatusException e) {
			throw e;
		}
		catch (Exception e) {
			throw new MessageNotFoundException(groupName, objectIndex, messageIndex);
		}
	}

	public Tuple getMessage(int groupIndex, String objectName, int messageIndex) throws StatusException {
		try {
			return getMessage(getGroupName(groupIndex), objectName, getMessageName(getGroupName(groupIndex), objectName, messageIndex));
		}
		catch (StatusException e) {
			throw e;
		}
		catch (Exception e) {
			throw new MessageNotFoundException(groupIndex, objectName, messageIndex);
		}
	}

	public boolean hasMessage(int groupIndex, String objectName, int messageIndex) {
		try {
			return hasMessage(getGroupName(groupIndex), objectName, getMessageName(getGroupName(groupIndex), objectName, messageIndex));
		}
		catch (Exception e) {
			return false;
		}

	}

	public String getValue(int groupIndex, String objectName, int messageIndex) throws StatusException {
		try {
			return getValue(getGroupName(groupIndex), objectName, getMessageName(getGroupName(groupIndex), objectName, messageIndex));
		}
		catch (StatusException e) {
			throw e;
		}
		catch (Exception e) {
			throw new MessageNotFoundException(groupIndex, objectName, messageIndex);
		}
	}

	public Tuple getMessage(int groupIndex, int objectIndex, String messageName) throws StatusException {
		try {
			return getMessage(getGroupName(groupIndex), getObjectName(groupIndex, objectIndex), messageName);
		}
		catch (StatusException e) {
			throw e;
		}
		catch (Exception e) {
			throw new MessageNotFoundException(groupIndex, objectIndex, messageName);
		}
	}

	public boolean hasMessage(int groupIndex, int objectIndex, String messageName) {
		try {
			return hasMessage(getGroupName(groupIndex), getObjectName(groupIndex, objectIndex), messageName);
		}
		catch (Exception e) {
			return false;
		}
	}

	public String getValue(int groupIndex, int objectIndex, String messageName) throws StatusException {
		try {
			return getValue(getGroupName(groupIndex), getObjectName(groupIndex, objectIndex), messageName);
		}
		catch (StatusException e) {
			throw e;
		}
		catch (Exception e) {
			throw new MessageNotFoundException(groupIndex, objectIndex, messageName);
		}
	}

	public Tuple getMessage(int i, int j, int k) throws StatusException {
		try {
			return getMessage(getGroupName(i), getObjectName(getGroupName(i), j), k);
		}
		catch (StatusException e) {
			throw e;
		}
		catch (Exception e) {
			throw new MessageNotFoundException(i, j, k);
		}
	}

	public boolean hasMessage(int groupIndex, int objectIndex, int messageIndex) {
		try {
			return hasMessage(getGroupName(groupIndex), getObjectName(getGroupName(groupIndex), objectIndex), messageIndex);
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Parses the string, checks the root element and fixes the root timestamp; a null string, a
	 * parse error or a wrong root throws, so every instance has a Status root.
	 */
	public StatusInfoImpl(String xmlStr) throws Exception {
		if (xmlStr == null) throw new IllegalArgumentException("Null string passed");
		sourceXml = xmlStr;
		DOMParser parser = new DOMParser();
		// do not resolve external entities or DTDs
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Together with the other two features, the parser reads only the given string and fetches
		// no external content.
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// The text is read as characters, so no charset comes between the string and the parser.
		parser.parse(new InputSource(new StringReader(xmlStr)));
		Document doc = parser.getDocument();
		root = doc.getDocumentElement();
		// Every query starts at /x:Status, so a root with another namespace or local name is
		// rejected here rather than later yielding empty results.
		if (!CCX_NS_URI.equals(root.getNamespaceURI())) {
			throw new IllegalArgumentException("Unrecognized namespace: " + root.getNamespaceURI());
		}
		if (!"Status".equals(root.getLocalName())) {
			throw new IllegalArgumentException("Unrecognized root element: " + root.getNodeName());
		}
		// If the root has no SourceTimestamp this is the current time, so two parses of the same
		// text can differ in timestamp.
		ts = getTimestampFromNode(root);
	}

	/**
	 * Rebuilds a document through the public accessors. The root always gets a SourceTimestamp
	 * from getTimestamp; groups, objects and values get one only where the source had one, so
	 * inherited times stay implicit.
	 */
	public Document toXml() throws Exception {   
		Document doc = new DocumentImpl();
		Element root = doc.createElementNS(CCX_NS_URI, "Status");
		root.setAttribute("SourceTimestamp", getTimestamp().toString());
		for (int i = 0; i < getGroupCount(); i++) {
			Element group = doc.createElementNS(CCX_NS_URI, getGroupName(i));
			if (nodeHasTimestamp(i)) group.setAttribute("SourceTimestamp", getGroupTimestamp(i).toString());
			for (int j = 0; j < getObjectCount(i); j++) {
				Element object = doc.createElementNS(CCX_NS_URI, "Object");
				object.setAttribute("Name", getObjectName(i, j));
				if (nodeHasTimestamp(i, j)) {
					object.setAttribute("SourceTimestamp", getObjectTimestamp(i, j).toString());
				}
				for (int k = 0; k < getMessageCount(i, j); k++) {
					Element value = doc.createElementNS(CCX_NS_URI, "Value");
					value.setAttribute("Name", getMessageName(i, j, k));
					try {
						if (nodeHasTimestamp(i, j, k)) {
							value.setAttribute("SourceTimestamp", getMessageTimestamp(i, j, k).toString());
						}
						value.appendChild(doc.createTextNode(getValue(i, j, k)));
					}
					catch (Exception e) {
						// A value whose timestamp or text cannot be read is printed and skipped;
						// continue bypasses appendChild, so that Value element is left out.
						e.printStackTrace();
						continue;
					}
					object.appendChild(value);
				}
				group.appendChild(object);
			}
			root.appendChild(group);
		}
		doc.appendChild(root);
		return doc;
	}
	
	/**
	 * The tuple's timestamp is the one from getTimestampFromNode, including any inherited value.
	 */
	private Timestamp getMessageTimestamp(int i, int j, int k) throws Exception {
		return getMessage(i, j, k).getTimestamp();
	}
	
	private Timestamp getObjectTimestamp(int i, int j) {
		try {
			// position() counts from 1, so index j selects Object number j + 1; j = 0 gives
			// position() = 1.
			String xpathExpression = "/x:Status/x:" + getGroupName(i) + "/x:Object[position() = " + (j + 1) + "]/@SourceTimestamp";
			XObject res = XPathAPI.eval(root, xpathExpression, prfxRslvr);
			String s = res.str();
			if (s != null && s.length() > 0) return Timestamp.newInstanceFromMicroSeconds(Long.parseLong(s));
		}
		catch (Exception e) {
		}
		// A missing or unreadable attribute falls back to the group's time, which in turn falls
		// back to the root's.
		return getGroupTimestamp(i);
	}
	
	private boolean nodeHasTimestamp(int i, int j, int k) {
		try {
			String xpathExpression = "/x:Status/x:" + getGroupName(i) + "/x:Object[position() = " + (j + 1) + "]/x:Value[position() = " + (k + 1) + "]/@SourceTimestamp";
			XObject res = XPathAPI.eval(root, xpathExpression, prfxRslvr);
			// bool() of a node-set is true when the set is non-empty, that is when the attribute
			// exists.
			return res.bool();
		}
		catch (TransformerException e) {
		}
		catch (StatusException e) {
		}
		return false;
	}
	
	private boolean nodeHasTimestamp(int i, int j) {
		try {
			String xpathExpression = "/x:Status/x:" + getGroupName(i) + "/x:Object[position() = " + (j + 1) + "]/@SourceTimestamp";
			XObject res = XPathAPI.eval(root, xpathExpression, prfxRslvr);
			return res.bool();
		}
		catch (TransformerException e) {
		}
		catch (StatusException e) {
		}
		return false;
	}

	private boolean nodeHasTimestamp(int i) {
		try {
			String xpathExpression = "/x:Status/x:" + getGroupName(i) + "/@SourceTimestamp";
			XObject res = XPathAPI.eval(root, xpathExpression, prfxRslvr);
			return res.bool();
		}
		catch (TransformerException e) {
		}
		catch (StatusException e) {
		}
		return false;
	}

	private Timestamp getGroupTimestamp(int i) {
		try {
			String xpathExpression = "/x:Status/x:" + getGroupName(i) + "/@SourceTimestamp";
			XObject res = XPathAPI.eval(root, xpathExpression, prfxRslvr);
			String s = res.str();
			if (s != null && s.length() > 0) return Timestamp.newInstanceFromMicroSeconds(Long.parseLong(s));
		}
		catch (Exception e) {
		}
		return getTimestamp();
	}
	
	public boolean equals(Object o) {
		try {
			if (o == null) return false;
			if (!(o instanceof StatusInfo)) return false;
			// Identical source text gives true at once; otherwise the timestamp, then groups,
			// objects and message tuples are compared index by index.
			if (o instanceof StatusInfoImpl && sourceXml.equals(((StatusInfoImpl) o).sourceXml)) return true;
			StatusInfo rhs = (StatusInfo) o;
			if (!getTimestamp().equals(rhs.getTimestamp())) return false;
			if (getGroupCount() != rhs.getGroupCount()) return false;
			for (int i = 0; i < getGroupCount(); i++) {
				if (getObjectCount(i) != rhs.getObjectCount(i)) return false;
				if (!getGroupName(i).equals(rhs.getGroupName(i))) return false;
				for (int j = 0; j < getObjectCount(i); j++) {
					if (!getObjectName(i, j).equals(rhs.getObjectName(i, j))) return false;
					if (getMessageCount(i, j) != rhs.getMessageCount(i, j)) return false;
					for (int k = 0; k < getMessageCount(i, j); k++) {
						try {
							if (!getMessage(i, j, k).equals(rhs.getMessage(i, j, k))) return false;
						}
						catch (Exception e) {
							return false;
						}
					}
				}
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Based on the group count, which equal instances share whatever their source text.
	 */
	public int hashCode() {
		return getGroupCount();
	}
	
	/* (non-Javadoc)
	 * @see com.zalvazo.status.StatusInfo#hasSameStructure(com.zalvazo.status.StatusInfo)
	 */
	public boolean hasSameStructure(StatusInfo rhs) {
		// Compares counts and names only; values and timestamps play no part.
		if (getGroupCount() != rhs.getGroupCount()) return false;
		try {
			for (int i = 0; i < getGroupCount(); i++) {
				if (getObjectCount(i) != rhs.getObjectCount(i)) return false;
				if (!getGroupName(i).equals(rhs.getGroupName(i))) return false;
				for (int j = 0; j < getObjectCount(i); j++) {
					if (!getObjectName(i, j).equals(rhs.getObjectName(i, j))) return false;
					if (getMessageCount(i, j) != rhs.getMessageCount(i, j)) return false;
					for (int k = 0; k < getMessageCount(i, j); k++) {
						if (!getMessageName(i, j, k).equals(rhs.getMessageName(i, j, k))) return false;
					}
				}
			}
			return true;
		}
		catch (StatusException e) {
			return false;
		}		
	}
	
	/**
	 * The same descriptor instance that every tuple from this class is built from.
	 */
	public static TupleDescriptor getStatusMessageTD() {
		return td;
	}
	
	/**
	 * The exact string given to the constructor, which equals compares first.
	 */
	public String getSourceXml() {
		return sourceXml;
	}
	
}
