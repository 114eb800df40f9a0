import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Which axis each node goes to, and its position there.
 */
public class AxisAssignmentTest {

	/** a>b, b>c, c>d, a>c, e>b, with a number and a text attribute on each node. */
	static PlotDriver chain() {
		// The degrees are a 2, b 3, c 3, d 1 and e 1.
		PlotDriver d = new PlotDriver();
		d.node("a", "weight=1.5", "level=low", "group=core");
		d.node("b", "weight=2", "level=mid", "group=io");
		d.node("c", "weight=-1", "level=high", "group=core");
		d.node("d", "weight=0", "level=low", "group=net");
		d.node("e", "weight=4", "level=mid", "group=io");
		d.edge("a>b");
		d.edge("b>c");
		d.edge("c>d");
		d.edge("a>c");
		d.edge("e>b");
		return d;
	}

	static String axes(HivePlot plot) {
		return PlotDriver.byName(plot.getAbsoluteNodePositionsOnAxis1()).keySet() + " "
				+ PlotDriver.byName(plot.getAbsoluteNodePositionsOnAxis2()).keySet() + " "
				+ PlotDriver.byName(plot.getAbsoluteNodePositionsOnAxis3()).keySet();
	}

	@Test
	public void metricRulesPlaceEachNodeOnTheOneAxisWhoseRuleItMeets() {
		PlotDriver d = chain();
		d.rules("degree", "x > 2", "x == 2", "x < 2");
		// By degree: x > 2 takes b and c, x == 2 takes a, and x < 2 takes d and e.
		assertEquals("[b, c] [a] [d, e]", axes(d.assign()));

		// a node meeting two rules, or none, goes to the left-over axis (the empty rule)
		d = chain();
		// Only a meets rule 1 alone. Degree-3 nodes meet both rules, and degree-1 nodes meet
		// neither.
		d.rules("degree", "x >= 2", "x > 2", "");
		assertEquals("[a] [] [b, c, d, e]", axes(d.assign()));

		// with no rule at all, every node goes to axis 1
		d = chain();
		d.rules("flow", "", "", "");
		assertEquals("[a, b, c, d, e] [] []", axes(d.assign()));
	}

	@Test
	public void nameRulesAreRegularExpressions() {
		PlotDriver d = new PlotDriver();
		d.edge("apple>Banana");
		d.edge("avocado>bean");
		d.edge("cherry>Blueberry");
		// The /…/i form ignores case. Cherry matches neither rule. Names are listed in sorted
		// order, with capitals first.
		d.rules("name", "^a", "/^B/i", "");
		assertEquals("[apple, avocado] [Banana, Blueberry, bean] [cherry]", axes(d.assign()));
	}

	@Test
	public void attributeRulesTestTheAttributeValue() {
		// The axis variable is read the same with or without the '$' prefix.
		for (String axisVar : new String[] {"group", "$group"}) {
			PlotDriver d = chain();
			d.rules(axisVar, "x == 'core'", "x == 'io'", "");
			assertEquals(axisVar, "[a, c] [b, e] [d]", axes(d.assign()));
		}
		PlotDriver d = chain();
		d.rules("weight", "x >= 2", "x < 0", "x >= 0 && x < 2");
		assertEquals("[b, e] [c] [a, d]", axes(d.assign()));
	}

	@Test
	public void boundsDropNodesOutsideThemAndAutoBoundsAreFilledIn() {
		PlotDriver d = onAxis1("degree");
		d.settings.autoA1Min = false;
		// A minimum of 2 drops d and e; the automatic maximum is filled in as "3.0".
		d.settings.a1Min = "2";
		HivePlot plot = d.assign();
		assertEquals("[a, b, c] [] []", axes(plot));
		assertEquals("2", plot.getSettingsState().a1Min);
		assertEquals("3.0", plot.getSettingsState().a1Max);

		d = onAxis1("name");
		d.settings.autoA1Min = false;
		d.settings.a1Min = "b";
		d.settings.autoA1Max = false;
		// Names are bounded as text: "b" ≤ name ≤ "cz" keeps b and c. Their positions remain their
		// indexes among all five names.
		d.settings.a1Max = "cz";
		plot = d.assign();
		assertEquals("[b, c] [] []", axes(plot));
		assertEquals(new TreeMap<String, Double>(Map.of("b", 1.0, "c", 2.0)), PlotDriver.byName(plot.getAbsoluteNodePositionsOnAxis1()));

		// with every axis switched off, axis 1 takes the nodes its rule meets (b, c: degree 3)
		// and the left-over ones (a, d, e: degree 2, 1, 1); its bounds span both
		d = chain();
		d.rules("name", "^[bc]", "^none", "^none");
		d.settings.useAxis1 = d.settings.useAxis2 = d.settings.useAxis3 = false;
		plot = d.assign();
		assertEquals("[a, b, c, d, e] [] []", axes(plot));
		assertEquals("1.0", plot.getSettingsState().a1Min);
		assertEquals("3.0", plot.getSettingsState().a1Max);
	}

	@Test
	public void positionVariablesGiveEachNodeItsValue() {
		Map<String, String> expected = new LinkedHashMap<String, String>();
		expected.put("degree", "{a=2.0, b=3.0, c=3.0, d=1.0, e=1.0}");
		expected.put("flow", "{a=2.0, b=-1.0, c=-1.0, d=-1.0, e=1.0}");
		// Reachable nodes divided by the sum of their distances: a reaches b and c at 1 and d at
		// 2, giving 3/4. d reaches nothing, giving NaN.
		expected.put("closeness", "{a=0.75, b=0.6666666666666666, c=1.0, d=NaN, e=0.5}");
		expected.put("betweeness", "{a=0.0, b=2.0, c=3.0, d=0.0, e=0.0}");
		expected.put("eccentricity", "{a=2.0, b=2.0, c=1.0, d=0.0, e=3.0}");
		expected.put("reachability", "{a=3.0, b=2.0, c=1.0, d=0.0, e=3.0}");
		// These values are computed as float and then widened, hence the trailing digits.
		expected.put("clustering coefficient", "{a=0.5, b=0.1666666716337204, c=0.1666666716337204, d=0.0, e=0.0}");
		expected.put("branching (nn/n)", "{a=1.0, b=0.3333333432674408, c=0.3333333432674408, d=2.0, e=2.0}");
		expected.put("name", "{a=0.0, b=1.0, c=2.0, d=3.0, e=4.0}");
		expected.put("weight", "{a=1.5, b=2.0, c=-1.0, d=0.0, e=4.0}");
		// text values stand at their index among the sorted values: high, low, mid
		expected.put("level", "{a=1.0, b=2.0, c=0.0, d=1.0, e=2.0}");
		expected.put("$level", "{a=1.0, b=2.0, c=0.0, d=1.0, e=2.0}");
		for (Map.Entry<String, String> e : expected.entrySet()) {
			assertEquals(e.getKey(), e.getValue(), positionsOnAxis1(e.getKey()).toString());
		}
		// For a text variable, the automatic minimum is the text itself and not its index.
		assertEquals("high", onAxis1("level").assign().getSettingsState().a1Min);

		// the iterative scores are evaluated: the sink collects the most, the sources the least
		for (String metric : new String[] {"eigenvector", "PageRank"}) {
			TreeMap<String, Double> scores = positionsOnAxis1(metric);
			// The scores add up to 1.
			assertEquals(metric, 1.0, scores.values().stream().mapToDouble(Double::doubleValue).sum(), 1e-6);
			assertTrue(metric + scores, scores.get("d") > scores.get("c") && scores.get("c") > scores.get("b")
					&& scores.get("b") > scores.get("a"));
			assertEquals(metric, scores.get("a"), scores.get("e"), 1e-9);
		}
	}

	/** Every node of chain() on axis 1, placed by positionVariable. */
	static PlotDriver onAxis1(String positionVariable) {
		PlotDriver d = chain();
		// ".*" matches every name and "^none" matches none of chain()'s names.
		d.rules("name", ".*", "^none", "^none");
		d.settings.axis_1_pos_var = positionVariable;
		return d;
	}

	static TreeMap<String, Double> positionsOnAxis1(String positionVariable) {
		return PlotDriver.byName(onAxis1(positionVariable).assign().getAbsoluteNodePositionsOnAxis1());
	}
}
