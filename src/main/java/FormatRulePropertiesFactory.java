/*
 * Parses format rule lines and records, for each node or edge that a rule matches, the merged
 * format properties that the drawing code reads back through the two getters. validate drives the
 * work: tokenize splits each line, readCondition and readProperty parse the tokens before and
 * after the colon, and a line goes to applyToNodes or applyToEdges only when none of its tokens is
 * bad. Those methods test every candidate with holds and merge the line's properties through
 * addProperties, so lines are applied in order and a later line's values win. The two result maps
 * keep growing across calls to validate, since nothing in this class empties them.
 */
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Pair;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns format rules, one a line, into per-node and per-edge format properties:
 * <pre>node|edge CONDITION ... : PROPERTY ...</pre>
 * A CONDITION is KEY=VALUE (the attribute holds the value; in a node rule name=VALUE names the
 * node) or KEY&gt;N, KEY&gt;=N, KEY&lt;N, KEY&lt;=N, KEY==N, KEY!=N (every value of the attribute
 * compares so with the number). A PROPERTY is color=#RRGGBB, color=N (palette colour N),
 * size=N, thickness=N, opacity=N (percent), visible=true|false, label=true|false or depth=N.
 */
public class FormatRulePropertiesFactory {

	/**
	 * Group 1 is the key, which cannot contain = < > or !, group 2 is the operator and group 3 the
	 * value. Two-character operators come before their one-character prefixes, so a>=1 reads as a,
	 * >=, 1 and not as a, >, =1.
	 */
	private static final Pattern CONDITION_PATTERN = Pattern.compile("^([^=<>!]+)(==|!=|>=|<=|>|<|=)(.*)$");
	/**
	 * The key runs up to the first '=', so color=#FF0000 splits into color and #FF0000; the value
	 * part may be empty.
	 */
	private static final Pattern PROPERTY_PATTERN = Pattern.compile("^([^=]+)=(.*)$");
	private static final Pattern RGB_PATTERN = Pattern.compile("^#[0-9a-fA-F]{6}$");

	private Graph<Node, Edge> graph = null;
	private MultiValuesHashMap<String, Node> namesToNodes = null;
	private MyColorPalette palette = null;
	/**
	 * Only nodes in this set are formatted, and an edge is formatted only when both its endpoints
	 * are in it.
	 */
	private HashSet<Node> nodesWithCoords = null;

	/**
	 * Filled by validate; a node or edge has an entry only if at least one applied rule matched
	 * it.
	 */
	private HashMap<Node, FormatRuleProperties> nodesHighlightCanvasProperties = new HashMap<Node, FormatRuleProperties>();
	private HashMap<Edge, FormatRuleProperties> edgesHighlightCanvasProperties = new HashMap<Edge, FormatRuleProperties>();

	public FormatRulePropertiesFactory(Graph<Node, Edge> graph, MultiValuesHashMap<String, Node> namesToNodes,
			MyColorPalette palette, HashSet<Node> nodesWithCoords) {
		this.graph = graph;
		this.namesToNodes = namesToNodes;
		this.palette = palette;
		this.nodesWithCoords = nodesWithCoords;
	}

	public HashMap<Node, FormatRuleProperties> getNodesHighlightCanvasProperties() {
		return nodesHighlightCanvasProperties;
	}

	public HashMap<Edge, FormatRuleProperties> getEdgesHighlightCanvasProperties() {
		return edgesHighlightCanvasProperties;
	}

	/**
	 * Reads and applies every line. Returns the lines it could not read: the line's index, with the
	 * offsets in that line where each unreadable token starts.
	 */
	public HashMap<Integer, HashSet<Integer>> validate(String[] lines) {
		// Maps a line index to the offsets of its bad tokens; lines that parse fully are absent.
		HashMap<Integer, HashSet<Integer>> erroneousLines = new HashMap<Integer, HashSet<Integer>>();
		for (int i = 0; i < lines.length; i++) {
			ArrayList<String> tokens = new ArrayList<String>();
			ArrayList<Integer> offsets = new ArrayList<Integer>();
			tokenize(lines[i], tokens, offsets);
			// Blank or whitespace-only lines are skipped without an error.
			if (tokens.isEmpty()) {
				continue;
			}
			HashSet<Integer> badOffsets = new HashSet<Integer>();
			String kind = tokens.get(0);
			boolean isNode = kind.equals("node");
			// A wrong kind is flagged but the line is still read, so its other bad tokens are
			// reported too; the line is never applied because badOffsets is then non-empty.
			if (!isNode && !kind.equals("edge")) {
				badOffsets.add(offsets.get(0));
			}
			int colon = tokens.indexOf(":");
			// Without a colon the line cannot be split into conditions and properties, so the
			// error is marked just past its end, e.g. offset 8 for node a=1.
			if (colon < 0) {
				badOffsets.add(lines[i].length());
				erroneousLines.put(i, badOffsets);
				continue;
			}
			ArrayList<Condition> conditions = new ArrayList<Condition>();
			// Tokens between the kind and the colon are conditions; if there are none, the rule
			// matches every candidate.
			for (int t = 1; t < colon; t++) {
				Condition condition = readCondition(tokens.get(t));
				if (condition == null) {
					badOffsets.add(offsets.get(t));
				} else {
					conditions.add(condition);
				}
			}
			// Parsed values go into this one object even when a later token fails; the object is
			// only used if the whole line is clean.
			FormatRuleProperties properties = new FormatRuleProperties();
			properties.priority = i;
			// A colon as the last token means the rule sets nothing, and that is reported at the
			// colon's offset.
			if (colon == tokens.size() - 1) {
				badOffsets.add(offsets.get(colon));
			}
			for (int t = colon + 1; t < tokens.size(); t++) {
				if (!readProperty(tokens.get(t), properties)) {
					badOffsets.add(offsets.get(t));
				}
			}
			// Only a line without any bad offset is applied, so a partly valid rule changes
			// nothing.
			if (!badOffsets.isEmpty()) {
				erroneousLines.put(i, badOffsets);
			} else if (isNode) {
				applyToNodes(conditions, properties);
			} else {
				applyToEdges(conditions, properties);
			}
		}
		return erroneousLines;
	}

	/**
	 * Tests the rule against every node that has coordinates and merges its properties into each
	 * match.
	 */
	private void applyToNodes(ArrayList<Condition> conditions, FormatRuleProperties properties) {
		for (Node node : nodesWithCoords) {
			if (holds(conditions, node, null)) {
				addProperties(nodesHighlightCanvasProperties, node, properties);
			}
		}
	}

	private void applyToEdges(ArrayList<Condition> conditions, FormatRuleProperties properties) {
		for (Edge edge : graph.getEdges()) {
			Pair<Node> endpoints = graph.getEndpoints(edge);
			// An edge is skipped unless both endpoints have coordinates, before its conditions are
			// tested at all.
			if (nodesWithCoords.contains(endpoints.getFirst()) && nodesWithCoords.contains(endpoints.getSecond())
					&& holds(conditions, null, edge)) {
				addProperties(edgesHighlightCanvasProperties, edge, properties);
			}
		}
	}

	/**
	 * Whether every condition holds for the node, or for the edge when node is null.
	 */
	private boolean holds(ArrayList<Condition> conditions, Node node, Edge edge) {
		for (Condition condition : conditions) {
			boolean holds;
			// In a node rule, name=VALUE looks the node up by name instead of reading an
			// attribute; in an edge rule it is an ordinary attribute test.
			if (condition.operator == null && node != null && condition.key.equals("name")) {
				HashSet<Node> named = namesToNodes.get(condition.value);
				holds = named != null && named.contains(node);
			} else if (condition.operator == null) {
				holds = node != null ? node.containAttribute(condition.key, condition.value)
						: edge.containAttribute(condition.key, condition.value);
			} else {
				// satisfyNumericAttribute needs every value of the attribute to pass, so with
				// values {1, 5} the condition span>2 fails.
				try {
					holds = node != null ? node.satisfyNumericAttribute(condition.key, condition.number, condition.operator)
							: edge.satisfyNumericAttribute(condition.key, condition.number, condition.operator);
				} catch (NumberFormatException e) {
					holds = false; // a value that is not a number does not match
				}
			}
			// Conditions are combined with AND: the first one that fails ends the test.
			if (!holds) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The first rule to match is copied; later ones update it, their values winning.
	 */
	private static <T> void addProperties(HashMap<T, FormatRuleProperties> map, T key, FormatRuleProperties properties) {
		FormatRuleProperties existing = map.get(key);
		if (existing == null) {
			// Cloning keeps each entry separate: the same properties object is passed for every
			// node or edge a line matches, so updating one entry in place must not reach the
			// others.
			map.put(key, properties.clone());
		} else {
			existing.update(properties);
		}
	}

	/**
	 * KEY=VALUE has a null operator; KEY op N has one of Calculator's relational operators.
	 */
	private static class Condition {
		String key = null;
		String value = null;
		/**
		 * Null for KEY=VALUE, where value holds the text and number stays null.
		 */
		Integer operator = null;
		/**
		 * Set only for relational conditions, parsed from the value text.
		 */
		Double number = null;
	}

	private Condition readCondition(String token) {
		Matcher m = CONDITION_PATTERN.matcher(token);
		if (!m.matches()) {
			return null;
		}
		Condition condition = new Condition();
		condition.key = Calculator.unquote(m.group(1));
		String value = m.group(3);
		// An empty value is refused for every operator, so name= and span> are both errors.
		if (value.isEmpty()) {
			return null;
		}
		value = Calculator.unquote(value);
		// A plain = keeps the value as text and returns before any number parsing.
		switch (m.group(2)) {
		case "=":
			condition.value = value;
			return condition;
		case ">":
			condition.operator = Calculator.GREATER_THAN;
			break;
		case ">=":
			condition.operator = Calculator.GREATER_THAN_OR_EQUAL;
			break;
		case "==":
			condition.operator = Calculator.EQUAL;
			break;
		case "<=":
			condition.operator = Calculator.LESS_THAN_OR_EQUAL;
			break;
		case "<":
			condition.operator = Calculator.LESS_THAN;
			break;
		// Only != reaches this branch, since the pattern allows no other operator.
		default:
			condition.operator = Calculator.NOT_EQUAL;
			break;
		}
		try {
			// For relational operators the value must be a number, e.g. span>0 gives 0.0, while
			// span>big is an error.
			condition.number = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return null;
		}
		return condition;
	}

	private boolean readProperty(String token, FormatRuleProperties properties) {
		Matcher m = PROPERTY_PATTERN.matcher(token);
		if (!m.matches()) {
			return false;
		}
		String value = Calculator.unquote(m.group(2));
		try {
			switch (m.group(1)) {
			case "color":
				// A #RRGGBB value is read as a hex colour. Anything else is taken as a palette
				// index, e.g. color=1 picks the palette colour at index 1, and the token is
				// rejected when there is no palette.
				if (RGB_PATTERN.matcher(value).matches()) {
					properties.rgb = Color.decode(value);
				} else if (palette != null) {
					properties.rgb = palette.getColor(Integer.parseInt(value));
				} else {
					return false;
				}
				return true;
			case "size":
				properties.size = Integer.parseInt(value);
				return true;
			case "thickness":
				properties.thickness = Integer.parseInt(value);
				return true;
			case "opacity":
				// Opacity is written in percent, so opacity=40 stores 0.4f.
				properties.opacity = Float.parseFloat(value) / 100.0f;
				return true;
			case "depth":
				properties.depth = Integer.parseInt(value);
				return true;
			case "visible":
				properties.visible = readBoolean(value);
				// readBoolean returns null for anything but exactly true or false, and that
				// rejects the token.
				return properties.visible != null;
			case "label":
				properties.label = readBoolean(value);
				return properties.label != null;
			default:
				return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static Boolean readBoolean(String value) {
		// The match is case-sensitive, so True or yes yields null.
		if (value.equals("true") || value.equals("false")) {
			return Boolean.valueOf(value);
		}
		return null;
	}

	/**
	 * Splits a line on white space, keeping double-quoted text whole; an unquoted ':' stands as a
	 * token of its own.
	 */
	private static void tokenize(String line, ArrayList<String> tokens, ArrayList<Integer> offsets) {
		StringBuilder token = new StringBuilder();
		int start = -1;
		boolean quoted = false;
		// The loop runs one step past the end and treats that position as a space, so the last
		// token is flushed by the same code as the others.
		for (int i = 0; i <= line.length(); i++) {
			char c = i < line.length() ? line.charAt(i) : ' ';
			// Inside quotes neither white space nor ':' separates, so "a b:c" stays one token.
			boolean separator = !quoted && (Character.isWhitespace(c) || c == ':');
			if (separator && start >= 0) {
				tokens.add(token.toString());
				offsets.add(start);
				token.setLength(0);
				start = -1;
			}
			// A separating colon becomes its own token even with no spaces around it: node
			// a=1:size=3 yields node, a=1, :, size=3.
			if (separator && c == ':') {
				tokens.add(":");
				offsets.add(i);
			} else if (!separator) {
				// The recorded offset is where the token's first character sits, e.g. 5 for a=1 in
				// node a=1 : size=3.
				if (start < 0) {
					start = i;
				}
				// Quote characters stay in the token and toggle quoting, so an unclosed quote
				// makes the rest of the line, colons included, a single token.
				if (c == '"') {
					quoted = !quoted;
				}
				token.append(c);
			}
		}
	}
}
