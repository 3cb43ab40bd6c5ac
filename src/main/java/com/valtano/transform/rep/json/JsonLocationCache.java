/*
 * Records the start and end line and column of each written JSON element from a SAX Locator, then
 * replays those positions while the same elements are read again by name. The write phase builds a
 * tree of Node objects under a synthetic root, using startWrite and endWrite in balanced pairs
 * after setLocator. It flags nodes as maps, map entries or choices from their Avro schemas. The
 * read phase (startRead/endRead) moves currentNode through that tree, marks nodes consumed, pushes
 * blocking and jump contexts and switches readMode, so that getLineNumber and getColumnNumber
 * report the key, value or combined span for the phase chosen by setReadPhase. After setInvalid,
 * write and read calls are ignored and the last valid location keeps being returned.
 */
package com.valtano.transform.rep.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.xml.sax.Locator;

public class JsonLocationCache {
	/**
	 * Synthetic node with null type and name, created by the first startWrite; every written
	 * element hangs below it.
	 */
	private Node rootNode;
	/**
	 * Cursor shared by both phases: while writing it is the element being written, while reading
	 * it is the node whose positions are reported; it is null before the first write and after
	 * setInvalid.
	 */
	private Node currentNode;
	
	//
	// A "blocking" context is one which prohibits moving outside of it 
	// until an end element is encountered
	//
	private static class BlockingContext {
		public enum Kind { MAP_KEY, MAP_VALUE, CHOICE, ARRAY_OF_CHOICE, 
			MAP_IN_CHOICE };

		private Kind kind;
		private String name;
		/**
		 * Mode that was in force when the context was entered; endRead restores it when the
		 * context is popped.
		 */
		private ReadMode previousMode = null;
		/**
		 * Link to the context that was open when this one was entered, so a node's blocking
		 * contexts form a stack whose top is Node.blockingContext.
		 */
		private BlockingContext parent = null;
		
		public BlockingContext(Kind kind, String name, ReadMode previousMode) {
			this.kind = kind;
			this.name = name;
			this.previousMode = previousMode;
		}
		
		public Kind getKind() {
			return kind;
		}
		
		/**
		 * ARRAY_OF_CHOICE counts as a choice too, so handleAlternativeCases also resolves
		 * alternatives while an array of choices is open.
		 */
		public boolean isChoice() {
			if (kind == Kind.CHOICE || kind == Kind.ARRAY_OF_CHOICE) {
				return true;
			}
			return false;
		}
		
		public String getName() {
			return name;
		}

		public ReadMode getPreviousMode() {
			return previousMode;
		}
		
		protected void setParent(BlockingContext parent) {
			this.parent = parent;
		}

		protected BlockingContext getParent() {
			return parent;
		}
	}
	
	//
	// A "jump" context allows to move outside of it, in order to skip data
	// which should be ignored, like array or alternative elements which are
	// not relevant/chosen
	//
	private static class JumpContext {
		public enum Kind { ARRAY, ALTERNATIVE }

		private Kind kind;
		
		public JumpContext(Kind kind) {
			this.kind = kind;
		}
		
		public Kind getKind() {
			return kind;
		}
	}
	
	/**
	 * One written JSON element, with its children in write order and the spans read back later;
	 * the consumed flag and the contexts change only during reading.
	 */
	public static class Node {
		public enum Flag { MAP, MAP_ENTRY, CHOICE }

		private JsonElementType type;
		/**
		 * Filled from the schema while writing; a HashSet, so iteration order is unspecified (see
		 * dumpFlags).
		 */
		private Set<Flag> flags = new HashSet<>();
		/**
		 * Union schema of a CHOICE node, kept so that a child can later resolve this node's
		 * alternative name from an index.
		 */
		private Schema choiceSchema = null;
		/**
		 * Name of the selected union branch, set while writing from an alternative index or while
		 * reading by startMapEntryOfChoice.
		 */
		private String alternativeName = null;
		private String name;
		private Node parent;
		private List<Node> children = new ArrayList<>();
		/**
		 * Value positions always exist; key positions exist only when startWrite received some.
		 */
		private Positions valuePositions = new Positions();
		private Positions keyPositions = null;
		/**
		 * Merged key and value span, built on the first KEY_AND_VALUE request and cached from then
		 * on.
		 */
		private Positions keyAndValuePositions = null;
		/**
		 * Snapshot of a choice child's span taken while a CHOICE blocking context is open; cleared
		 * when a new CHOICE context is entered.
		 */
		private Positions alternativeValuePositions = null;

		/**
		 * A single slot rather than a stack: entering a jump context replaces any existing one.
		 */
		private JumpContext jumpContext = null;
		/**
		 * Top of this node's blocking-context stack, linked through BlockingContext.parent.
		 */
		private BlockingContext blockingContext = null;
		
		/**
		 * Set by endRead through JsonLocationCache.setConsumed; the name lookups skip consumed
		 * nodes, so a repeated name advances to the next sibling.
		 */
		private boolean consumed = false;
		
		public Node(JsonElementType type, String name) {
			this.type = type;
			this.name = name;
		}
		
		public boolean isRoot() {
			if (parent == null) {
				return true;
			}
			return false;
		}
		
		public Node getParent() {
			return parent;
		}

		protected void setParent(Node parent) {
			this.parent = parent;
		}
		
		public String getName() {
			return name;
		}
		
		protected Set<Flag> getFlags() {
			return flags;
		}

		protected void addFlag(Flag flag) {
			flags.add(flag);
		}
		
		protected boolean hasFlag(Flag flag) {
			return flags.contains(flag);
		}
		
		public JsonElementType getType() {
			return type;
		}

		protected boolean isArray() {
			if (type == JsonElementType.ARRAY) {
				return true;
			}
			return false;
		}

		protected void setChoiceSchema(Schema schema) {
			this.choiceSchema = schema;
		}

		protected Schema getChoiceSchema() {
			return choiceSchema;
		}
		
		protected void setAlternativeName(String alternativeName) {
			this.alternativeName = alternativeName;
		}
		
		protected boolean hasAlternativeName() {
			if (alternativeName != null) {
				return true;
			}
			return false;
		}
		
		public String getAlternativeName() {
			return alternativeName;
		}

		public List<Node> getChildren() {
			return children;
		}
		
		protected Node getFirstChild() {
			// Throws IndexOutOfBoundsException when the node has no children.
			return children.get(0);
		}
		
		protected void addChild(Node childNode) {
			children.add(childNode);
		}

		public boolean hasChildren() {
			return ! children.isEmpty();
		}

		/**
		 * hasChild and getChild ignore the consumed state, unlike the getFirstNotConsumed lookups.
		 */
		public boolean hasChild(String name) {
			for (Node child : children) {
				if (child.getName().equals(name)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * handleAlternativeCases uses this to open a CHOICE blocking context without moving the
		 * cursor.
		 */
		protected boolean hasNotConsumedChildOfTypeChoice(String name) {
			for (Node child : children) {
				if (child.getName().equals(name) && 
					!child.isConsumed() && child.hasFlag(Flag.CHOICE)) {
					return true;
				}
			}
			return false;
		}

		protected boolean hasNotConsumedChild(String name) {
			for (Node child : children) {
				if (child.getName().equals(name) && !child.isConsumed()) {
					return true;
				}
			}
			return false;
		}

		public Node getChild(String name) {
			for (Node child : children) {
				if (child.getName().equals(name)) {
					return child;
				}
			}
			return null;
		}
		
		protected Node getFirstNotConsumedChild(String name) {
			for (Node child : children) {
				if (child.getName().equals(name) && !child.isConsumed()) {
					return child;
				}
			}
			return null;
		}
		
		protected Node getFirstNotConsumedChild() {
			for (Node child : children) {
				if (! child.isConsumed()) {
					return child;
				}
			}
			return null;
		}

		/**
		 * Children without an alternative name never match, because equals is called on the
		 * argument; the argument must therefore not be null.
		 */
		protected Node getFirstNotConsumedAlternativeChild(String alternativeName) {
			for (Node child : children) {
				if (alternativeName.equals(child.getAlternativeName()) && !child.isConsumed()) {
					return child;
				}
			}
			return null;
		}
		
		protected void startValuePositions(int line, int column) {
			this.valuePositions.start(line, column);
		}

		protected void endValuePositions(int line, int column) {
			this.valuePositions.end(line, column);
		}

		protected void setKeyPositions(Positions keyPositions) {
			// Copies the argument, so later changes to the caller's Positions do not reach this
			// node.
			this.keyPositions = new Positions(keyPositions);
		}

		protected boolean isConsumed() {
			return consumed;
		}

		protected boolean allChildrenAreConsumed() {
			for (Node child : children) {
				if (!child.isConsumed()) {
					return false;
				}
			}
			return true;
		}

		protected void setConsumed(boolean consumed) {
			this.consumed = consumed;
		}

		/**
		 * COORD_POS turns the phase and line/column pair into a coords index, and mode picks the
		 * span it is read from; for example END with COLUMN gives index 3, the end column. KEY
		 * mode needs keyPositions to have been set while writing.
		 */
		protected int getNextPosition(ReadMode mode, int readPhase, int lineOrColumn) {
			int pos = COORD_POS[readPhase][lineOrColumn];

			switch (mode) {
			case KEY:
				return keyPositions.getCoord(pos);
				
			case VALUE:
				return valuePositions.getCoord(pos);

			case KEY_AND_VALUE:
				// Built only once, so it reflects the key and value spans as they were at the
				// first KEY_AND_VALUE request.
				if (keyAndValuePositions == null) {
					this.keyAndValuePositions = new Positions(keyPositions, valuePositions);					
				}
				return keyAndValuePositions.getCoord(pos);
			}
			return -1;
		}
			
		protected boolean hasContext() {
			if (jumpContext != null || blockingContext != null) {
				return true;
			}
			return false;
		}
		
		protected void enterJumpContext(JumpContext.Kind kind) {
			this.jumpContext = new JumpContext(kind);
		}

		/**
		 * Pushes a context that remembers the mode to restore and links it to the previous top.
		 */
		protected void enterBlockingContext(BlockingContext.Kind kind, String name, ReadMode mode) {
			BlockingContext newBlockingContext = new BlockingContext(kind, name, mode);
			if (blockingContext != null) {
				newBlockingContext.setParent(blockingContext);
			}
			blockingContext = newBlockingContext;
		}
		
		protected boolean hasBlockingContext() {
			if (blockingContext != null) {
				return true;
			}
			return false;
		}
		
		protected boolean hasBlockingContext(BlockingContext.Kind kind) {
			if (blockingContext != null && 
				blockingContext.getKind() == kind) {
				return true;
			}
			return false;
		}
		
		protected boolean hasChoiceContext() {
			if (blockingContext != null && blockingContext.isChoice()) {
				return true;
			}
			return false;
		}
		
		protected boolean hasJumpContext() {
			if (jumpContext != null) {
				return true;
			}
			return false;
		}
		
		protected JumpContext getJumpContext() {
			return jumpContext;
		}
		
		protected BlockingContext getBlockingContext() {
			return blockingContext;
		}

		/**
		 * Empties the single jump slot and returns what it held; throws IllegalStateException when
		 * the slot is empty.
		 */
		protected JumpContext exitJumpContext() {
			if (jumpContext == null) {
				throw new IllegalStateException("Cannot exit jump context");
			}
			
			JumpContext currentJumpContext = jumpContext;
			jumpContext = null;
			return currentJumpContext;
		}

		/**
		 * Pops the top context and unlinks it, so its parent becomes the new top; throws
		 * IllegalStateException when none is open.
		 */
		protected BlockingContext exitBlockingContext() {
			if (blockingContext == null) {
				throw new IllegalStateException("Cannot exit blocking context");
			}
			
			BlockingContext currentBlockingContext = blockingContext;
			BlockingContext parent = currentBlockingContext.getParent();
			currentBlockingContext.setParent(null);
			this.blockingContext = parent;
			return currentBlockingContext;
		}
		
		/**
		 * Returns a copy, so the snapshot taken in a CHOICE context stays independent of this
		 * node.
		 */
		protected Positions getCopyOfValuePositions() {
			return new Positions(valuePositions);
		}
		
		public String getValuePositionsAsString() {
			return valuePositions.toString();
		}
		
		/**
		 * Prints the key positions (or "[-]") followed by the value positions, not the merged
		 * span.
		 */
		public String getKeyAndValuePositionsAsString() {
			StringBuffer buf = new StringBuffer();
			dumpPositions(buf);
			return buf.toString();
		}
			
		protected boolean hasAlternativeValuePositions() {
			if (alternativeValuePositions != null) {
				return true;
			}
			return false;
		}
		
		protected void setAlternativeValuePositions(Positions alternativeValuePositions) {
			this.alternativeValuePositions = new Positions(alternativeValuePositions);
		}
		
		/**
		 * Returns the stored instance itself, not a copy.
		 */
		protected Positions getAlternativeValuePositions() {
			return alternativeValuePositions;
		}
		
		/**
		 * Order follows HashSet iteration and may vary between runs; dumpFlags sorts instead.
		 */
		public String getFlagsAsString() {
			StringBuffer buf = new StringBuffer();
			for (Flag flag : flags) {
				buf.append(flag.toString());
				buf.append(" ");
			}
			return buf.toString();
		}
		
		@Override
		public String toString() {
			// String.valueOf makes the root print as "null".
			return new StringBuilder(String.valueOf(name)).append(" [").append(type).append("]").toString();
		}

		public String dump() {
			StringBuffer buf = new StringBuffer();
			dump(buf, 0);
			return buf.toString();
		}
		
		/**
		 * Writes one line per node, indented three spaces per level, then recurses into the
		 * children in write order; for example "a (OBJECT, (MAP )) [-][2, 3, 5, 1]".
		 */
		protected void dump(StringBuffer buffer, int level) {
			offset(buffer, level);
			buffer.append(name);
			buffer.append(" (");
			buffer.append(type);
			if (!flags.isEmpty()) {
				buffer.append(", (");
				dumpFlags(buffer);
				buffer.append(")");				
			}
			buffer.append(") ");
			dumpPositions(buffer);
			buffer.append("\n");
			
			for (Node child : children) {
				child.dump(buffer, level + 1);
			}
		}

		protected void offset(StringBuffer buffer, int level) {
			for (int i = 0; i < level; i++) {
				buffer.append("   ");
			}
		}
		
		protected void dumpFlags(StringBuffer buffer) {
			List<Flag> sortedFlags = new ArrayList<>(flags);
			// Enums sort in declaration order (MAP, MAP_ENTRY, CHOICE), so the dump is stable.
			Collections.sort(sortedFlags);
			for (Flag flag : sortedFlags) {
				buffer.append(flag);
				buffer.append(" ");
			}
		}

		protected void dumpPositions(StringBuffer buffer) {
			if (keyPositions != null) {
				keyPositions.dump(buffer);				
			} else {
				buffer.append("[-]");
			}
			valuePositions.dump(buffer);			
		}
	}

	/**
	 * Source of positions while writing; it must be set before the first startWrite or endWrite.
	 */
	private Locator locator;
	private enum ReadMode { KEY, VALUE, KEY_AND_VALUE };
	/**
	 * Chooses which span of the current node getNextPosition reports; startRead switches it and
	 * endRead restores it from blocking contexts.
	 */
	private ReadMode readMode = ReadMode.VALUE;
	/**
	 * Once set, every write and read call returns at once and locations come from
	 * lastValidLocations.
	 */
	private boolean invalid = false;
	
	/**
	 * Returned for any non-positive location, including -1 for an unset coordinate.
	 */
	private static final int DEFAULT_LOCATION = 1;
	
	private static final int LINE = 0;
	private static final int COLUMN = 1;
	
	/**
	 * Last values computed while valid, indexed by LINE and COLUMN; they stay -1 until the first
	 * request, and validateLocation turns -1 into 1.
	 */
	private int[] lastValidLocations = new int[] { -1, -1 };

	//	
	// Read phases, selecting the START or END positions (line/columns)
	// of the current node.
	//
	public static final int START = 0;
	public static final int END = 1;
	/**
	 * Stays -1 until setReadPhase is called; it must be set before a location is requested,
	 * because it indexes COORD_POS.
	 */
	private int readPhase = -1;
		
	//
	// Mapping 2D coordinate phase/location to the coords[] array in the JsonLocationCache.Positions class
	// phase/location is index in the first dimension of table
	// coordinate pos = 0 (Line START)    1 (Column START)
	// coordinate pos = 2 (Line END)      3 (Column END)
	//
	private static final int[][] COORD_POS = { {0, 1}, {2, 3} };


	/**
	 * The tree in rootNode is kept and is still returned by getCache.
	 */
	public void setInvalid() {
		this.invalid = true;
		this.currentNode = null;
	}

	/**
	 * Returns the synthetic root, or null if nothing was written.
	 */
	public Node getCache() {
		return rootNode;
	}
	
	public void setLocator(Locator locator) {
		this.locator = locator;
	}

	/**
	 * Set the read phase (START or END). Its value is used later on to return
	 * a line/column position (getLineNumber/getColumnNumber). 
	 */
	public void setReadPhase(int readPhase) {
		if (readPhase != START && readPhase != END) {
			throw new IllegalArgumentException("Invalid read phase");
		}
		this.readPhase  = readPhase;
	}
	
	//
	// The following write* methods build the node tree and record positions.
	//

	public void startWrite(JsonElementType type, String name, Schema schema, 
						   int alternativeIndex, Positions keyPositions) {
		// Ignored once invalid; otherwise attaches a new child under currentNode, descends into it
		// and stamps its start from the locator, and endWrite later closes it.
		if (invalid) {
			return;
		}

		if (rootNode == null) {
			rootNode = new Node(null, null);
			currentNode = rootNode;
		}
		
		// Children are appended in write order, and the read lookups depend on that order to
		// return the first unconsumed match.
		final Node node = new Node(type, name);
		node.setParent(currentNode);
		currentNode.addChild(node);		
		currentNode = node;
		
		currentNode.startValuePositions(locator.getLineNumber(), locator.getColumnNumber());
		
		// Without key positions, KEY and KEY_AND_VALUE reads of this node have no key span.
		if (keyPositions != null) {
			currentNode.setKeyPositions(keyPositions);
		}
		
		final Node parentNode = currentNode.getParent();
		
		// Flags are set when the node starts: MAP from its own schema and MAP_ENTRY from whether
		// the parent is already a MAP.
		checkMapFlag(currentNode, schema);
		checkMapEntryFlag(currentNode);

		// Keep track of choice nodes
		if (AvroSchemaUtils.isChoice(schema)) {
			currentNode.addFlag(Node.Flag.CHOICE);
			currentNode.setChoiceSchema(schema);
			
			// A negative index means no branch is known; with a valid index, the branch schema may
			// also make this object a map.
			if (alternativeIndex >= 0) {
				final String alternativeName = 
					getAlternativeName(schema, alternativeIndex);
				currentNode.setAlternativeName(alternativeName);
				final Schema alternativeSchema = AvroSchemaUtils.getAlternativeByIndex(schema, alternativeIndex);
				checkMapFlag(currentNode, alternativeSchema);
			}
		}

		// Deal with nodes inside a choice node (filter on alternative name)
		if (parentNode != null && parentNode.hasFlag(Node.Flag.CHOICE) && 
			parentNode.getAlternativeName() == null &&
			alternativeIndex >= 0) {

			// Only the first child written under a choice whose branch is still unnamed names it,
			// using the parent's union schema and this child's index; later children leave it
			// unchanged.
			final String alternativeName = 
				getAlternativeName(parentNode.getChoiceSchema(), alternativeIndex) ;
			parentNode.setAlternativeName(alternativeName);

			// Skipped when the parent is already a map; otherwise the branch schema may turn the
			// parent into a map, and this child's MAP_ENTRY is checked again because it was set
			// before the parent gained that flag.
			if (! parentNode.hasFlag(Node.Flag.MAP)) {
				final Schema alternativeSchema = AvroSchemaUtils.getAlternativeByIndex(parentNode.getChoiceSchema(), alternativeIndex);
				checkMapFlag(parentNode, alternativeSchema);
				checkMapEntryFlag(currentNode);
			}
		}
	}

	/**
	 * Adds MAP when AvroSchemaUtils.isMap(schema, true) accepts the schema; this method only adds
	 * flags.
	 */
	protected void checkMapFlag(Node node, Schema schema) {
		// Only JSON objects are flagged as maps
		if (AvroSchemaUtils.isMap(schema, true) &&
				 node.getType() == JsonElementType.OBJECT) {
					node.addFlag(Node.Flag.MAP); 
		}
	}

	/**
	 * The result depends on the parent's flags at call time, which is why startWrite calls this
	 * again after the parent may have become a map.
	 */
	protected void checkMapEntryFlag(Node node) {
		final Node parentNode = node.getParent();
		
		if (parentNode != null && parentNode.hasFlag(Node.Flag.MAP)) {
			node.addFlag(Node.Flag.MAP_ENTRY);
		}
	}

	/**
	 * Stamps the end from the locator and returns to the parent; calls must mirror startWrite,
	 * because the node closed is whatever node is current.
	 */
	public void endWrite(JsonElementType type, String name) {
		if (invalid) {
			return;
		}

		currentNode.endValuePositions(locator.getLineNumber(), locator.getColumnNumber());
		currentNode = currentNode.getParent();		
	}

	/**
	 * Guards the map handlers: an entry, key or value element on a node without the expected flag
	 * throws IllegalStateException naming the node.
	 */
	protected void checkFlag(Node node, Node.Flag flag) {
		if (! node.hasFlag(flag)) {
			throw new IllegalStateException(
				new StringBuilder("Node ").append(node).append(" has not the flag ").append(flag).toString());
		}		
	}

	/**
	 * Takes the union branch at alternativeIndex and returns the name
	 * AvroSchemaUtils.getOriginalName gives it; an index outside the union throws
	 * IndexOutOfBoundsException.
	 */
	protected String getAlternativeName(Schema choiceSchema, int alternativeIndex) {
		final List<Schema> types = choiceSchema.getTypes();
		final Schema alternativeSchema = types.get(alternativeIndex);
		return AvroSchemaUtils.getOriginalName(alternativeSchema);
	}
		
	
	//
	// The following read methods walk the node tree built during writing.
	//

	protected Node getAlternativeNode(Node node, String alternativeName) {
		return node.getFirstNotConsumedAlternativeChild(alternativeName);
	}
	
	/**
	 * When a choice context is open on currentNode, name is an alternative. The cursor moves to
	 * the first unconsumed child carrying that alternative name, then either treats it as an array
	 * or, if it has an unconsumed child called name, enters an ALTERNATIVE jump context and
	 * descends. Otherwise, if an unconsumed choice child called name exists, a CHOICE blocking
	 * context opens and the cursor stays where it is.
	 */
	protected boolean handleAlternativeCases(String name) {
		boolean handled = false;
		
		if (currentNode.hasChoiceContext()) {
			currentNode = getAlternativeNode(currentNode, name);

			if (currentNode.isArray()) {
				handledCurrentArray(name);
			}
			else if (currentNode.hasNotConsumedChild(name)) {
				currentNode.enterJumpContext(JumpContext.Kind.ALTERNATIVE);
				currentNode = currentNode.getFirstNotConsumedChild(name);				
			}
			handled = true;
		}
		else if (currentNode.hasNotConsumedChildOfTypeChoice(name)) {
			// Cleared so that getNextPosition snapshots the child matched by this new context, not
			// one matched by an earlier context.
			currentNode.alternativeValuePositions = null;
			currentNode.enterBlockingContext(BlockingContext.Kind.CHOICE, name, readMode);
			handled = true;
		}
		return handled;
	}
	
	protected void handledCurrentArray() {
		handledCurrentArray(null);
	}
	
	/**
	 * currentNode is an array whose items are children carrying the array's own name.
	 */
	protected void handledCurrentArray(String alternativeName) {
		// Choice node whose selected alternative is not the requested one: skip array handling
		if (currentNode.hasFlag(Node.Flag.CHOICE) && 
			currentNode.hasAlternativeName() &&
			(alternativeName == null || !currentNode.getAlternativeName().equals(alternativeName))) {
					return;
		}
		
		// First unconsumed item; each read cycle consumes one item, so a repeated element name
		// advances through the items.
		final Node child = currentNode.getFirstNotConsumedChild(currentNode.getName());
		
		// A nested array item that is not a choice gets no context, and the cursor stays on the
		// outer array.
		if (child.isArray()) {	
			// Array of choices: stay on the current node until its end
			if (child.hasFlag(Node.Flag.CHOICE)) {
				currentNode.enterBlockingContext(BlockingContext.Kind.ARRAY_OF_CHOICE, currentNode.getName(), readMode);
			}
		}
		else if (child.hasFlag(Node.Flag.CHOICE)) {
			// Array items are choices: stay on the current node until its end
			currentNode.enterBlockingContext(BlockingContext.Kind.ARRAY_OF_CHOICE, currentNode.getName(), readMode);
		}
		else {
			// The jump context lets the item's endRead also close the array node in the same step.
			currentNode.enterJumpContext(JumpContext.Kind.ARRAY);
			currentNode = child;	
		}
	}

	/**
	 * Gets only entry, key and value elements that isNotMapContext classed as map structure.
	 * "entry" moves to an entry node and reports its key and value together; "key" and "value"
	 * keep the cursor on the entry, push a context that saves the previous mode, and switch to the
	 * key span or the value span.
	 */
	protected void handleMapContext(String name) {
		switch (name) {
		case "entry":
			if (currentNode.hasFlag(Node.Flag.MAP)) {

				// A name set by startMapEntryOfChoice on a non-choice map selects the child
				// carrying that alternative name; otherwise entries are taken in write order.
				if (currentNode.hasAlternativeName() && 
					!currentNode.hasFlag(Node.Flag.CHOICE)) {
					final String alternativeName = currentNode.getAlternativeName();
					currentNode = getAlternativeNode(currentNode, alternativeName);
				}
				else {
					currentNode = currentNode.getFirstNotConsumedChild();
				}
				checkFlag(currentNode, Node.Flag.MAP_ENTRY);
				// Until key or value is read, the entry reports its merged key and value span.
				readMode = ReadMode.KEY_AND_VALUE;
			}
			else {
				throw new IllegalStateException("Invalid 'entry' element: its direct parent is not a map!");
			}
			break;
		case "key":
			checkFlag(currentNode, Node.Flag.MAP_ENTRY);
			// Saving KEY_AND_VALUE here lets the endRead of key return the entry to its combined
			// span.
			currentNode.enterBlockingContext(BlockingContext.Kind.MAP_KEY, "key", readMode);
			readMode = ReadMode.KEY;
			break;
		case "value":
			checkFlag(currentNode, Node.Flag.MAP_ENTRY);
			currentNode.enterBlockingContext(BlockingContext.Kind.MAP_VALUE, "value", readMode);
			// An entry whose value is an array moves into its first item.
			if (currentNode.isArray()) {
				handledCurrentArray();
			}
			readMode = ReadMode.VALUE;
			break;							
		default:	
			readMode = ReadMode.VALUE;
			break;
		}			
	}

	/**
	 * Records the branch name on the current map node, so the next "entry" element picks the child
	 * carrying that name; throws when the cursor is not on a map.
	 */
	public void startMapEntryOfChoice(String name) {
		if (invalid) {
			return;
		}
		
		if (! currentNode.hasFlag(Node.Flag.MAP)) {
			throw new IllegalStateException("Current node should be a map");
		}
		currentNode.setAlternativeName(name);
	}
	
	/**
	 * Rules are tried in order and the first that applies wins: map in choice, alternatives, an
	 * unconsumed child with this name, then the next child of an array of choices. If none
	 * applies, the cursor and the mode are left unchanged.
	 */
	public void startRead(String name) {		
		if (invalid) {
			return;
		}

		// A null cursor restarts at the root.
		if (currentNode == null ) {
			currentNode = rootNode;
		}
		
		if (isNotMapContext(name)) {
			// Map in choice context: stay on the current node until its end
			if (isMapInChoiceContext(name)) {
				currentNode.enterBlockingContext(BlockingContext.Kind.MAP_IN_CHOICE, name, readMode);
				readMode = ReadMode.VALUE;
			}
			// Handle selected field among alternatives in choice context
			else if (handleAlternativeCases(name)) {
				readMode = ReadMode.VALUE;
			}
			// Handle selected field inside block context
			else if (currentNode.hasNotConsumedChild(name)) {
				currentNode = currentNode.getFirstNotConsumedChild(name);	
				if (currentNode.isArray()) {
					handledCurrentArray();
				}
				readMode = ReadMode.VALUE;
			}
			// Array of choice context
			else if (isArrayInChoiceContext(currentNode)) {
				// Inside an array of choices the item is taken by position, whatever name is read.
				currentNode = currentNode.getFirstNotConsumedChild();
				readMode = ReadMode.VALUE;
			}
		}
		else {
			handleMapContext(name);
		}			
	}
	
	/**
	 * Decided from currentNode's flags alone: a choice node that is also a map.
	 */
	protected boolean isMapInChoiceContext(String name) {
		if (currentNode.hasFlag(Node.Flag.CHOICE) && 
			currentNode.hasFlag(Node.Flag.MAP)) {
			return true;
		}
		return false;
	}
	
	protected boolean isArrayInChoiceContext(Node node) {
		if (node.hasFlag(Node.Flag.CHOICE) && node.isArray()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false only for entry on a MAP node, key on a MAP_ENTRY node, and value on a
	 * MAP_ENTRY node not yet in its MAP_VALUE context; a second "value" inside an entry's value is
	 * therefore read as an ordinary field.
	 */
	protected boolean isNotMapContext(String name) {
		switch (name) {
		case "entry":
			return !currentNode.hasFlag(Node.Flag.MAP);
		case "key":
			return !currentNode.hasFlag(Node.Flag.MAP_ENTRY);
		case "value":
			if (currentNode.hasFlag(Node.Flag.MAP_ENTRY) &&
				!currentNode.hasBlockingContext(BlockingContext.Kind.MAP_VALUE)) {
				return false;
			}
			return true;
		default:
			return true;
		}				
	}
	
	/**
	 * Closes what the matching startRead opened. A blocking context on the cursor is popped and
	 * the cursor stays, except that ARRAY_OF_CHOICE also consumes the node and leaves it. With no
	 * blocking context, the node is consumed and the cursor moves to its parent; a jump context
	 * there is closed too.
	 */
	public void endRead(String name) {		
		if (invalid) {
			return;
		}
							
		if (currentNode.hasBlockingContext()) {
			BlockingContext ctx = currentNode.exitBlockingContext();
			readMode = ctx.getPreviousMode();
			if (ctx.getKind() == BlockingContext.Kind.ARRAY_OF_CHOICE) {
				// Leaving an array of choices also leaves its node
				setConsumed(currentNode);
				currentNode = currentNode.getParent();				
				readMode = ReadMode.VALUE;
			}			
		}
		else {
			setConsumed(currentNode);
			currentNode = currentNode.getParent();
			readMode = ReadMode.VALUE;
			// For example, with a two-item array the first end leaves the array unconsumed, so the
			// next start of the same name reaches it again and descends into the second item, and
			// the second end consumes the array.
			if (currentNode.hasJumpContext()) {
				currentNode.exitJumpContext();
				if (currentNode.hasBlockingContext()) {
					// Jump context left first, then the enclosing blocking context
					BlockingContext blockingCtx = currentNode.exitBlockingContext();
					readMode = blockingCtx.getPreviousMode();
				}
				else {
					// The jumped-over node ends together with its child
					setConsumed(currentNode);
					currentNode = currentNode.getParent();
				}
			}			
		}
	}
	
	/**
	 * An array counts as consumed only once all its items are; any other node is consumed at its
	 * first end.
	 */
	protected void setConsumed(Node node) {
		if (node.isArray()) {
			node.setConsumed(node.allChildrenAreConsumed());
		}
		else {
			node.setConsumed(true);
		}
	}
		
	/**
	 * A null cursor gives -1, which validateLocation turns into 1.
	 */
	protected int getNextPosition(int lineOrColumn) {
		if (currentNode == null) {
			return -1;
		}

		// While a CHOICE blocking context is open, the node stays put and reports the span of its
		// first unconsumed child named like the context. That span is copied once per context, and
		// from then on it is fixed until a new CHOICE context is entered.
		if (currentNode.hasBlockingContext(BlockingContext.Kind.CHOICE)) {
			if (!currentNode.hasAlternativeValuePositions()) {
				final String name = currentNode.getBlockingContext().getName();
				final Node child = currentNode.getFirstNotConsumedChild(name);
				final Positions valuePositions = child.getCopyOfValuePositions();
				currentNode.setAlternativeValuePositions(valuePositions);
			}
			final Positions positions = currentNode.getAlternativeValuePositions();
			return positions.getCoord(COORD_POS[readPhase][lineOrColumn]);
		}
		
		// Otherwise the current node picks its key, value or merged span according to readMode.
		return currentNode.getNextPosition(readMode, readPhase, lineOrColumn);
	}

	/**
	 * For example, 7 stays 7, while 0 and -1 both become 1.
	 */
	protected int validateLocation(int location) {
		if (location > 0) {
			return location;
		}
		return DEFAULT_LOCATION;
	}
	
	/**
	 * While valid, the coordinate is recomputed and stored; after setInvalid the stored value is
	 * reused, so positions stay at the last valid request.
	 */
	protected int getLocation(int loc) {
		if (!invalid) {
			lastValidLocations[loc] = getNextPosition(loc);
		}
		return validateLocation (lastValidLocations[loc]);
	}
	
	public int getLineNumber() {
		return getLocation(LINE);
	}

	public int getColumnNumber() {
		return getLocation(COLUMN);
	}
	
	/**
	 * Holds start line, start column, end line and end column in that order, each -1 until set.
	 */
	public static class Positions {
		private int[] coords = new int[] { -1, -1, -1, -1 };

		public Positions() {
		}

		public Positions(Positions positions) {
			for (int i = 0; i < 4; i++) {
				coords[i] = positions.coords[i];
			}
		}

		/**
		 * The start is the earlier of the two start positions and the end is the later of the two
		 * end positions (line, then column). For example, key [3, 5, 3, 10] and value [3, 12, 4, 2]
		 * give [3, 5, 4, 2].
		 */
		public Positions(Positions pos1, Positions pos2) {
			final Positions first = (pos1.coords[0] < pos2.coords[0] ||
				(pos1.coords[0] == pos2.coords[0] && pos1.coords[1] < pos2.coords[1])) ? pos1 : pos2;
			coords[0] = first.coords[0];
			coords[1] = first.coords[1];
			final Positions last = (pos1.coords[2] > pos2.coords[2] ||
				(pos1.coords[2] == pos2.coords[2] && pos1.coords[3] > pos2.coords[3])) ? pos1 : pos2;
			coords[2] = last.coords[2];
			coords[3] = last.coords[3];
		}

		protected void start(int line, int column) {
			coords[0] = line;
			coords[1] = column;
		}

		protected void end(int line, int column) {
			coords[2] = line;
			coords[3] = column;
		}
		
		/**
		 * pos is a COORD_POS entry from 0 to 3.
		 */
		public int getCoord(int pos) {
			return coords[pos];
		}

		@Override
		public String toString() {
			// Printed as, for example, "[3, 5, 4, 2]".
			return new StringBuilder("[").append(coords[0]).append(", ").
				append(coords[1]).append(", ").append(coords[2]).append(", ").
				append(coords[3]).append("]").toString();
		}

		protected void dump(StringBuffer buffer) {
			buffer.append(toString());
		}
	}	
}
