import edu.uci.ics.jung.algorithms.scoring.BetweennessCentrality;
import edu.uci.ics.jung.algorithms.scoring.ClosenessCentrality;
import edu.uci.ics.jung.algorithms.scoring.DegreeScorer;
import edu.uci.ics.jung.algorithms.scoring.EigenvectorCentrality;
import edu.uci.ics.jung.algorithms.scoring.PageRank;
import edu.uci.ics.jung.algorithms.shortestpath.UnweightedShortestPath;
import edu.uci.ics.jung.graph.Graph;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;
import javax.swing.JComponent;

/**
 * Hive-plot component. The code here assigns each graph node to one of three axes by a rule tested
 * on axis_var, and positions it along that axis by the axis's position variable.
 */
public final class HivePlot extends JComponent
{
    /**
     * Optional bounds on the position values for each axis; a null bound leaves that side
     * unlimited.
     */
    public class AxesMinMax
    {
        Double axis1Min = null;
        Double axis1Max = null;
        Double axis2Min = null;
        Double axis2Max = null;
        Double axis3Min = null;
        Double axis3Max = null;

        public void update(AxesMinMax other)
        {
            // Every field is overwritten, null included, so after update this object holds exactly
            // the other's six bounds. A later call replaces what an earlier one set; it does not
            // merge with it.
            this.axis1Min = other.axis1Min != null ? other.axis1Min : null;
            this.axis1Max = other.axis1Max != null ? other.axis1Max : null;
            this.axis2Min = other.axis2Min != null ? other.axis2Min : null;
            this.axis2Max = other.axis2Max != null ? other.axis2Max : null;
            this.axis3Min = other.axis3Min != null ? other.axis3Min : null;
            this.axis3Max = other.axis3Max != null ? other.axis3Max : null;
        }
    }

    /**
     * For each axis, every placed node maps to the raw value of that axis's position variable.
     * Within one call, a node appears in at most one of the three maps.
     */
    private HashMap<Node,Number> axis1_nodes_pos = null, axis2_nodes_pos = null, axis3_nodes_pos = null;
    private Graph<Node,Edge> graph = null;
    private HashSet<String> nodeAttributeNames = null; // names of the node attributes
    /**
     * Besides real attributes, this set also holds the pseudo-parameter "name". This method only
     * adds to it, so a tag marked here in an earlier call stays marked.
     */
    private HashSet<String> stringAttributes = new HashSet<String>(); // any attribute that has non-numeric values
    
    
    /**
     * Because '.*' is greedy and does not cross line breaks, "/a/b/" counts as delimited with the
     * body "a/b", while a rule containing a newline never matches and is wrapped.
     */
    private static final Pattern JS_REGEX_PATTERN =
        Pattern.compile("^/.*/[igm]*$"); // JavaScript regex pattern: starts with '/', followed by anything, followed by '/', followed by optional flags: 'i', 'g', 'm'
	
	/**
	 * Assign the axis position for all nodes, and calculate the min/max plotting values
	 * for each axis
	 * @param settingsState The current settings state
	 */
	private void assignAxisAndPosition(SettingsState settingsState)
	{
	    // All three position variables must be set, and axis_var, graph and nodeAttributeNames are
	    // used without a check. The method writes back into settingsState: the use flags of axes
	    // with empty rules, and the a1 to a3 min/max texts.
	    if(settingsState.axis_1_pos_var == null || settingsState.axis_2_pos_var == null || settingsState.axis_3_pos_var == null)
	        return; // invalid settings state
	    
	    HashMap<Node,Number> a1PositionParamValues=null, a2PositionParamValues=null, a3PositionParamValues=null, leftOverPositionParamValues=null;
	    // populate the set of position parameters used in this diagram
	    HashSet<String> tags = new HashSet<String>();
        // tags is a set, so a parameter shared by several axes, or by axis_var, is computed only
        // once. axis_var is added because the rules are evaluated against its values below, even
        // when it is not a position variable.
        tags.add(settingsState.axis_1_pos_var);
        tags.add(settingsState.axis_2_pos_var);
        tags.add(settingsState.axis_3_pos_var);
        tags.add(settingsState.axis_var);
        // associate each of these with a hashmap of node,value pairs
        HashMap<String,HashMap> tag_map_map = new HashMap<String,HashMap>(tags.size(),1);
        // sort nodes by name
        ArrayList<Node> vertices = new ArrayList<Node>(graph.getVertices());
        // Sorting is needed only when "name" is a tag, because the name branch uses each node's
        // index in this list as its position. The other branches do not depend on the order.
        if(tags.contains("name"))
            Collections.sort(vertices,Calculator.NODE_NAME_COMPARATOR);
        UnweightedShortestPath<Node,Edge> usp = null; // prepare a unweighted shortest path algorithm that will be used if we'd like to calculate shortest-path-based parameters
        // Only closeness, eccentricity and reachability read usp, so it stays null otherwise.
        // ClosenessCentrality receives it as its source of distances.
        if(tags.contains("closeness") || tags.contains("eccentricity") || tags.contains("reachability"))
            usp = new UnweightedShortestPath<Node,Edge>(graph);
        // Every per-parameter map is created with this capacity and a load factor of 1, so its
        // table never resizes while one entry per vertex is added. For example, 100 vertices give
        // a 128-slot table with a threshold of 128.
        int totalNumVertices = graph.getVertexCount();
        AxesMinMax minMax = new AxesMinMax();
        for(String tag : tags)
        {
            if(tag.equals("type"))
            {
                HashMap<Node,String> type_map = new HashMap<Node,String>(totalNumVertices,1);
                for(Node n : vertices)
                    type_map.put(n,Calculator.getType(n,graph));
                tag_map_map.put(tag,type_map);
            }
            else if(tag.equals("name"))
            {
                HashMap<Node,Number> name_map = new HashMap<Node,Number>(totalNumVertices,1); // each name is stored as its index in the sorted order
                // sort node names in alphabetical ascending order, and assign
                // the value to any node having its name at that index
                ArrayList<String> names = new ArrayList<String>(vertices.size());
                // With the vertices sorted by NODE_NAME_COMPARATOR, i is each node's rank in that
                // order. names lists the names in the same order, so names.get(i) is the name
                // placed at position i.
                int i=0;
                for(Node n : vertices)
                {
                    names.add(n.name);
                    name_map.put(n,i++);
                }
                tag_map_map.put(tag,name_map);
                
                // determine min/max for this axis
                AxesMinMax newMinMax = assignStringAxesMinMax(settingsState, tag, names);
                
                minMax.update(newMinMax);
                
                // save string attribute names
                stringAttributes.add(tag);
            }
            else if(tag.equals("degree"))
            {
                DegreeScorer<Node> deg = new DegreeScorer<Node>(this.graph);
                HashMap<Node,Number> degree_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    degree_map.put(n, deg.getVertexScore(n));
                tag_map_map.put(tag, degree_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(tag.equals("flow"))
            {
                HashMap<Node,Number> flow_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    flow_map.put(n,Calculator.getFlow(n,graph));
                tag_map_map.put(tag,flow_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(tag.equals("clustering coefficient"))
            {
                HashMap<Node,Number> cc_map = Calculator.getClusteringCoefficient(graph,vertices);
                tag_map_map.put(tag,cc_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(tag.equals("branching (nn/n)"))
            {
                HashMap<Node,Number> branch_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    branch_map.put(n,Calculator.getBranching(n,graph));
                tag_map_map.put(tag,branch_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(tag.equals("closeness"))
            {
                ClosenessCentrality<Node,Edge> closeness = new ClosenessCentrality<Node,Edge>(this.graph, usp);
                HashMap<Node,Number> closeness_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    closeness_map.put(n, closeness.getVertexScore(n));
                tag_map_map.put(tag, closeness_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(tag.equals("betweeness")) // betweeness centrality
            {
                BetweennessCentrality<Node,Edge> betweeness = new BetweennessCentrality<Node,Edge>(this.graph);
                HashMap<Node,Number> betweeness_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    betweeness_map.put(n, betweeness.getVertexScore(n));
                tag_map_map.put(tag, betweeness_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax); 
            }
            else if(tag.equals("eigenvector"))
            {
                EigenvectorCentrality<Node,Edge> eigenvector = new EigenvectorCentrality<Node,Edge>(this.graph);
                HashMap<Node,Number> eigenvector_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    eigenvector_map.put(n, eigenvector.getVertexScore(n));
                tag_map_map.put(tag, eigenvector_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(tag.equals("PageRank"))
            {
                // In JUNG, alpha is the probability of jumping to a random vertex at each step, so
                // 0.15 matches a damping factor of 0.85.
                PageRank<Node,Edge> pagerank = new PageRank<Node,Edge>(this.graph, 0.15); // alpha parameter of 0.15
                HashMap<Node,Number> pagerank_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    pagerank_map.put(n, pagerank.getVertexScore(n));
                tag_map_map.put(tag, pagerank_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(tag.equals("eccentricity"))
            {
                HashMap<Node,Number> eccentricity_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    eccentricity_map.put(n, Calculator.getEccentricity(n, usp));
                tag_map_map.put(tag, eccentricity_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(tag.equals("reachability"))
            {
                HashMap<Node,Number> reachability_map = new HashMap<Node,Number>(totalNumVertices,1);
                for(Node n : vertices)
                    reachability_map.put(n, Calculator.getReachability(n, usp));
                tag_map_map.put(tag, reachability_map);
                AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                minMax.update(newMinMax);
            }
            else if(nodeAttributeNames.contains(tag.replaceFirst(Pattern.quote("$"), ""))) // a node parameter
            {
                // Only the first '$' in the tag is removed, wherever it appears, so "$weight"
                // reads the attribute "weight". The map built here is still stored under the
                // original tag, because the axis position variables are looked up by that name.
                String my_pos_param = tag.replaceFirst(Pattern.quote("$"), "");
                HashMap<Node,Number> my_param_map = new HashMap<Node,Number>(totalNumVertices,1);
                HashSet<String> stringAttributeValues = new HashSet<String>();
                // Only the first element of each node's value set is parsed. When that element is
                // not a number, every value in the set is collected as a string value.
                for(Node node : graph.getVertices()) // check this node for its value corresponding to this tag
                {
                    HashMap<String,HashSet<String>> map = node.attributes;
                    if(map != null && map.containsKey(my_pos_param))
                    {
                        HashSet<String> value = map.get(my_pos_param);
                        if(value != null)
                            try { my_param_map.put(node, Double.parseDouble(value.iterator().next())); }
                            catch(NumberFormatException e) { stringAttributeValues.addAll(value); }
                    }
                }
                // A single non-numeric value anywhere switches the whole attribute to string mode.
                // The second pass below then overwrites the numbers stored in the first pass for
                // every node that has a value.
                if(stringAttributeValues.isEmpty()) // no non-numeric value was ever seen
                {
                    AxesMinMax newMinMax = assignNumericalAxesMinMax(settingsState, tag);
                    minMax.update(newMinMax);
                }
                else // non-numeric values were seen
                {
                    ArrayList<String> stringAttributeValuesList = new ArrayList<String>(stringAttributeValues);
                    // Each node's position becomes the index of its value in this sorted list of
                    // distinct values. For example, the values "mid", "high" and "low" give
                    // high=0, low=1, mid=2. String natural order is used, so uppercase letters
                    // sort before lowercase ones.
                    Collections.sort(stringAttributeValuesList); // sort String-attribute values
                    for(Node node : graph.getVertices()) // check this node for its value corresponding to this tag
                    {
                        HashMap<String,HashSet<String>> map = node.attributes;
                        if(map != null && map.containsKey(my_pos_param))
                        {
                            HashSet<String> value = map.get(my_pos_param);
                            if(value != null)
                                my_param_map.put(node, stringAttributeValuesList.indexOf(value.iterator().next()));
                        }
                    }
                    AxesMinMax newMinMax = assignStringAxesMinMax(settingsState, tag, stringAttributeValuesList);
                    minMax.update(newMinMax);
                    
                    // save string attribute names
                    stringAttributes.add(tag);
                }
                tag_map_map.put(tag, my_param_map);
            }
            else
                System.out.println("Unknown node parameter selected for assignment: "+tag);
        }
        
        // now that these parameters have been used by the position calculator, we assign these maps to a1,a2,a3 axes
        a1PositionParamValues = tag_map_map.get(settingsState.axis_1_pos_var);
        a2PositionParamValues = tag_map_map.get(settingsState.axis_2_pos_var);
        a3PositionParamValues = tag_map_map.get(settingsState.axis_3_pos_var);
        // The axis maps start at about 4/9 of the vertex count (for example, 90 vertices give 40)
        // and grow with the default load factor as nodes are added.
        int initialCapacity = (int)Math.round(totalNumVertices / 2.25);
        axis1_nodes_pos = new HashMap<Node,Number>(initialCapacity);
        axis2_nodes_pos = new HashMap<Node,Number>(initialCapacity);
        axis3_nodes_pos = new HashMap<Node,Number>(initialCapacity);
        
        // cache rule values
        String axis1Rule = settingsState.axis_1_rule;
        String axis2Rule = settingsState.axis_2_rule;
        String axis3Rule = settingsState.axis_3_rule;
        
        // an axis with an empty rule becomes the left-over axis, which receives the nodes matching no other axis
        HashMap<Node,Number> leftOverNodePos = null;
        Double leftOverMin = null;
        Double leftOverMax = null;
        int leftOverAxis = 0;
        String leftOverPosParam = "";
        // An enabled axis with an empty rule is switched off for rule matching and becomes the
        // left-over axis. If several rules are empty, all of them are switched off and the
        // highest-numbered one wins, because each later block overwrites the left-over variables.
        // The flag change is written into settingsState, so it persists after this method returns.
        if(settingsState.useAxis1 && axis1Rule.length() == 0)
        {
            settingsState.useAxis1 = false;
            leftOverAxis = 1;
            // leftOverNodePos is the same map object as axis1_nodes_pos, so left-over nodes land
            // on axis 1 directly. Only their min/max tracking is kept separate.
            leftOverNodePos = this.axis1_nodes_pos;
            leftOverPosParam = settingsState.axis_1_pos_var;
            leftOverPositionParamValues = a1PositionParamValues;
            leftOverMin = minMax.axis1Min;
            leftOverMax = minMax.axis1Max;
        }
        if(settingsState.useAxis2 && axis2Rule.length() == 0)
        {
            settingsState.useAxis2 = false;
            leftOverAxis = 2;
            leftOverNodePos = this.axis2_nodes_pos;
            leftOverPosParam = settingsState.axis_2_pos_var;
            leftOverPositionParamValues = a2PositionParamValues;
            leftOverMin = minMax.axis2Min;
            leftOverMax = minMax.axis2Max;
        }
        if(settingsState.useAxis3 && axis3Rule.length() == 0)
        {
            settingsState.useAxis3 = false;
            leftOverAxis = 3;
            leftOverNodePos = this.axis3_nodes_pos;
            leftOverPosParam = settingsState.axis_3_pos_var;
            leftOverPositionParamValues = a3PositionParamValues;
            leftOverMin = minMax.axis3Min;
            leftOverMax = minMax.axis3Max;
        }
        
        // in order to handle the scenario where all axes does not have a rule, force that the a1 axis has all nodes
        if(!(settingsState.useAxis1 || settingsState.useAxis2 || settingsState.useAxis3))
        {
            // This block fires whenever no axis is left enabled, including when the caller had
            // disabled all three, not only when all rules are empty. It must run after the
            // left-over blocks above, because they clear the flags it tests.
            System.out.println("Warning: All 3 rules are empty; all nodes will be assigned to axis 'a1'!");
            leftOverAxis = 1;
            leftOverNodePos = this.axis1_nodes_pos;
            leftOverPositionParamValues = a1PositionParamValues;
            settingsState.useAxis1 = true;
            leftOverMin = minMax.axis1Min;
            leftOverMax = minMax.axis1Max;
        }
        
        // now associate each node with an axis, and remember the min/max position on each axis in a1/2/3MinNode, a1/2/3MaxNode and a1/2/3MinPos, a1/2/3MaxPos
        String axis_param = settingsState.axis_var;
        // A position stays NaN for an axis that receives no node; the state update at the end
        // skips NaN values.
        double a1MinPos = Double.NaN;
        double a1MaxPos = Double.NaN;
        double a2MinPos = Double.NaN;
        double a2MaxPos = Double.NaN;
        double a3MinPos = Double.NaN;
        double a3MaxPos = Double.NaN;
        double leftOverMinPos = Double.NaN;
        double leftOverMaxPos = Double.NaN;
        Node a1MinNode = null;
        Node a1MaxNode = null;
        Node a2MinNode = null;
        Node a2MaxNode = null;
        Node a3MinNode = null;
        Node a3MaxNode = null;
        Node leftOverMinNode = null;
        Node leftOverMaxNode = null;
        
        if(axis_param.equals("type"))
        {
            HashMap<Node,String> axis_map = tag_map_map.get(axis_param);
            for(Map.Entry<Node,String> e : axis_map.entrySet())
            {
                Node node = e.getKey();
                String type = e.getValue();
                if(type != null)
                {
                    // In type mode the axis is chosen by exact string equality with the rule, and
                    // the first match in the order 1, 2, 3 wins. This branch never uses the
                    // left-over axis, so nodes whose type matches no rule are only reported.
                    if(settingsState.useAxis1 && type.equals(axis1Rule)) // assign node to axis 1
                    {
                        Number pos = a1PositionParamValues.get(node);
                        if(pos != null)
                        {
                            // Bounds are inclusive: with min 2 and max 5, positions 2 and 5 are
                            // kept and 1.9 is dropped. A null bound leaves that side unlimited.
                            // Double.compareTo ranks NaN above every value, so a NaN position is
                            // dropped whenever a max is set. The continue drops the node entirely;
                            // it is not offered to any other axis.
                            double posDouble = pos.doubleValue();
                            // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                            if((minMax.axis1Min != null && minMax.axis1Min.compareTo(posDouble) > 0) || (minMax.axis1Max != null && minMax.axis1Max.compareTo(posDouble) < 0))
                                continue;
                            axis1_nodes_pos.put(node, pos);
                            // The null check on the node is what records the first value. The
                            // position starts as NaN and every comparison with NaN is false, so
                            // without that check the min and max would never be set.
                            if(a1MinNode == null || a1MinPos > posDouble) { a1MinNode = node; a1MinPos = posDouble; }
                            if(a1MaxNode == null || a1MaxPos < posDouble) { a1MaxNode = node; a1MaxPos = posDouble; }
                        }
                        else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_1_pos_var+"\".");
                    }
                    else if(settingsState.useAxis2 && type.equals(axis2Rule)) // assign node to axis 2
                    {
                        Number pos = a2PositionParamValues.get(node);
                        if(pos != null)
                        {
                            double posDouble = pos.doubleValue();
                            // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                            if((minMax.axis2Min != null && minMax.axis2Min.compareTo(posDouble) > 0) || (minMax.axis2Max != null && minMax.axis2Max.compareTo(posDouble) < 0))
                                continue;
                            axis2_nodes_pos.put(node, pos);
                            if(a2MinNode == null || a2MinPos > posDouble) { a2MinNode = node; a2MinPos = posDouble; }
                            if(a2MaxNode == null || a2MaxPos < posDouble) { a2MaxNode = node; a2MaxPos = posDouble; }
                        }
                        else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_2_pos_var+"\".");
                    }
                    else if(settingsState.useAxis3 && type.equals(axis3Rule)) // assign node to axis 3
                    {
                        Number pos = a3PositionParamValues.get(node);
                        if(pos != null)
                        {
                            double posDouble = pos.doubleValue();
                            // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                            if((minMax.axis3Min != null && minMax.axis3Min.compareTo(posDouble) > 0) || (minMax.axis3Max != null && minMax.axis3Max.compareTo(posDouble) < 0))
                                continue;
                            axis3_nodes_pos.put(node, pos);
                            if(a3MinNode == null || a3MinPos > posDouble) { a3MinNode = node; a3MinPos = posDouble; }
                            if(a3MaxNode == null || a3MaxPos < posDouble) { a3MaxNode = node; a3MaxPos = posDouble; }
                        }
                        else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_3_pos_var+"\".");
                    }
                    else // else, the node was not assigned to any axis
                        System.out.println("Node \""+node.name+"\" is not assigned to any axis.");
                }
                else // else, the node was not assigned to any axis
                    System.out.println("Node \""+node.name+"\" is not assigned to any axis.");
            }
        }
        else if(axis_param.equals("flow") || axis_param.equals("degree") || axis_param.equals("reachability"))
        {
            HashMap<Node,Number> axis_map = tag_map_map.get(axis_param);
            for(Map.Entry<Node,Number> e : axis_map.entrySet())
            {
                Node node = e.getKey();
                // intValue() truncates toward zero, so the rule sees an integer string such as "3"
                // instead of "3.0". A value of 2.9 is tested as "2".
                Integer flow = e.getValue().intValue();
                boolean satisfyAxis1Rule = settingsState.useAxis1 && Calculator.evaluateBooleanRule(axis1Rule, flow.toString());
                boolean satisfyAxis2Rule = settingsState.useAxis2 && Calculator.evaluateBooleanRule(axis2Rule, flow.toString());
                boolean satisfyAxis3Rule = settingsState.useAxis3 && Calculator.evaluateBooleanRule(axis3Rule, flow.toString());
                // A node goes to an axis only when it satisfies exactly that one rule. A node
                // matching two or more rules, or none, goes to the left-over axis if there is one;
                // otherwise it is only reported.
                if(satisfyAxis1Rule && !satisfyAxis2Rule && !satisfyAxis3Rule) // assign node to axis 1
                {
                    Number pos = a1PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis1Min != null && minMax.axis1Min.compareTo(posDouble) > 0) || (minMax.axis1Max != null && minMax.axis1Max.compareTo(posDouble) < 0))
                            continue;
                        axis1_nodes_pos.put(node, pos);
                        if(a1MinNode == null || a1MinPos > posDouble) { a1MinNode = node; a1MinPos = posDouble; }
                        if(a1MaxNode == null || a1MaxPos < posDouble) { a1MaxNode = node; a1MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_1_pos_var+"\".");
                }
                else if(satisfyAxis2Rule && !satisfyAxis1Rule && !satisfyAxis3Rule) // assign node to axis 2
                {
                    Number pos = a2PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis2Min != null && minMax.axis2Min.compareTo(posDouble) > 0) || (minMax.axis2Max != null && minMax.axis2Max.compareTo(posDouble) < 0))
                            continue;
                        axis2_nodes_pos.put(node, pos);
                        if(a2MinNode == null || a2MinPos > posDouble) { a2MinNode = node; a2MinPos = posDouble; }
                        if(a2MaxNode == null || a2MaxPos < posDouble) { a2MaxNode = node; a2MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_2_pos_var+"\".");
                }
                else if(satisfyAxis3Rule && !satisfyAxis1Rule && !satisfyAxis2Rule) // assign node to axis 3
                {
                    Number pos = a3PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis3Min != null && minMax.axis3Min.compareTo(posDouble) > 0) || (minMax.axis3Max != null && minMax.axis3Max.compareTo(posDouble) < 0))
                            continue;
                        axis3_nodes_pos.put(node, pos);
                        if(a3MinNode == null || a3MinPos > posDouble) { a3MinNode = node; a3MinPos = posDouble; }
                        if(a3MaxNode == null || a3MaxPos < posDouble) { a3MaxNode = node; a3MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_3_pos_var+"\".");
                }
                else if(leftOverNodePos != null) // else, if there is a left-over case for this maping parameter, assign node to this axis
                {
                    Number pos = leftOverPositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((leftOverMin != null && leftOverMin.compareTo(posDouble) > 0) || (leftOverMax != null && leftOverMax.compareTo(posDouble) < 0))
                            continue;
                        leftOverNodePos.put(node, pos);
                        if(leftOverMinNode == null || leftOverMinPos > posDouble) { leftOverMinNode = node; leftOverMinPos = posDouble; }
                        if(leftOverMaxNode == null || leftOverMaxPos < posDouble) { leftOverMaxNode = node; leftOverMaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+leftOverPosParam+"\".");
                }
                else // else, the node was not assigned to any axis
                    System.out.println("Node \""+node.name+"\" is not assigned to any axis.");
            }
        }
        else if(axis_param.equals("clustering coefficient") || axis_param.equals("branching (nn/n)")
                || axis_param.equals("closeness") || axis_param.equals("eccentricity")
                || axis_param.equals("betweeness") || axis_param.equals("eigenvector") || axis_param.equals("PageRank"))
        {
            HashMap<Node,Number> axis_map = tag_map_map.get(axis_param);
            for(Map.Entry<Node,Number> e : axis_map.entrySet())
            {
                Node node = e.getKey();
                // Values are narrowed to float before formatting. Float.toString switches to
                // scientific notation below 0.001 and from 10^7 up, so 0.0001 reaches the rule as
                // "1.0E-4", and one third as "0.33333334".
                Float val = e.getValue().floatValue();
                boolean satisfyAxis1Rule = settingsState.useAxis1 && Calculator.evaluateBooleanRule(axis1Rule, val.toString());
                boolean satisfyAxis2Rule = settingsState.useAxis2 && Calculator.evaluateBooleanRule(axis2Rule, val.toString());
                boolean satisfyAxis3Rule = settingsState.useAxis3 && Calculator.evaluateBooleanRule(axis3Rule, val.toString());
                if(satisfyAxis1Rule && !satisfyAxis2Rule && !satisfyAxis3Rule) // assign node to axis 1
                {
                    Number pos = a1PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis1Min != null && minMax.axis1Min.compareTo(posDouble) > 0) || (minMax.axis1Max != null && minMax.axis1Max.compareTo(posDouble) < 0))
                            continue;
                        axis1_nodes_pos.put(node, pos);
                        if(a1MinNode == null || a1MinPos > posDouble) { a1MinNode = node; a1MinPos = posDouble; }
                        if(a1MaxNode == null || a1MaxPos < posDouble) { a1MaxNode = node; a1MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_1_pos_var+"\".");
                }
                else if(satisfyAxis2Rule && !satisfyAxis1Rule && !satisfyAxis3Rule) // assign node to axis 2
                {
                    Number pos = a2PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis2Min != null && minMax.axis2Min.compareTo(posDouble) > 0) || (minMax.axis2Max != null && minMax.axis2Max.compareTo(posDouble) < 0))
                            continue;
                        axis2_nodes_pos.put(node, pos);
                        if(a2MinNode == null || a2MinPos > posDouble) { a2MinNode = node; a2MinPos = posDouble; }
                        if(a2MaxNode == null || a2MaxPos < posDouble) { a2MaxNode = node; a2MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_2_pos_var+"\".");
                }
                else if(satisfyAxis3Rule && !satisfyAxis1Rule && !satisfyAxis2Rule) // assign node to axis 3
                {
                    Number pos = a3PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis3Min != null && minMax.axis3Min.compareTo(posDouble) > 0) || (minMax.axis3Max != null && minMax.axis3Max.compareTo(posDouble) < 0))
                            continue;
                        axis3_nodes_pos.put(node, pos);
                        if(a3MinNode == null || a3MinPos > posDouble) { a3MinNode = node; a3MinPos = posDouble; }
                        if(a3MaxNode == null || a3MaxPos < posDouble) { a3MaxNode = node; a3MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_3_pos_var+"\".");
                }
                else if(leftOverNodePos != null) // else, if there is a left-over case for this maping parameter, assign node to this axis
                {
                    Number pos = leftOverPositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((leftOverMin != null && leftOverMin.compareTo(posDouble) > 0) || (leftOverMax != null && leftOverMax.compareTo(posDouble) < 0))
                            continue;
                        leftOverNodePos.put(node, pos);
                        if(leftOverMinNode == null || leftOverMinPos > posDouble) { leftOverMinNode = node; leftOverMinPos = posDouble; }
                        if(leftOverMaxNode == null || leftOverMaxPos < posDouble) { leftOverMaxNode = node; leftOverMaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+leftOverPosParam+"\".");
                }
                else // else, the node was not assigned to any axis
                    System.out.println("Node \""+node.name+"\" is not assigned to any axis.");
            }
        }
        else if(axis_param.equals("name"))
        {
            // add regex delimiters as needed
            if(!JS_REGEX_PATTERN.matcher(axis1Rule).matches())
                axis1Rule = '/'+axis1Rule+'/';
            // A rule already in /body/flags form is kept as is, so "/^a/i" keeps its flag.
            // Anything else is wrapped, so "^a" becomes "/^a/" and "/a" becomes "//a/". The empty
            // rule of a disabled left-over axis becomes "//", but it is not evaluated while its
            // use flag is false.
            if(!JS_REGEX_PATTERN.matcher(axis2Rule).matches())
                axis2Rule = '/'+axis2Rule+'/';
            if(!JS_REGEX_PATTERN.matcher(axis3Rule).matches())
                axis3Rule = '/'+axis3Rule+'/';
            // then perform evaluation of rule-applicability on each node
            for(Node node : graph.getVertices()) // check this node for its value corresponding to this tag
            {
                boolean satisfyAxis1Rule = settingsState.useAxis1 && Calculator.evaluateRegexRule(axis1Rule, node.name);
                boolean satisfyAxis2Rule = settingsState.useAxis2 && Calculator.evaluateRegexRule(axis2Rule, node.name);
                boolean satisfyAxis3Rule = settingsState.useAxis3 && Calculator.evaluateRegexRule(axis3Rule, node.name);
                if(satisfyAxis1Rule && !satisfyAxis2Rule && !satisfyAxis3Rule) // assign node to axis 1
                {
                    Number pos = a1PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis1Min != null && minMax.axis1Min.compareTo(posDouble) > 0) || (minMax.axis1Max != null && minMax.axis1Max.compareTo(posDouble) < 0))
                            continue;
                        axis1_nodes_pos.put(node, pos);
                        if(a1MinNode == null || a1MinPos > posDouble) { a1MinNode = node; a1MinPos = posDouble; }
                        if(a1MaxNode == null || a1MaxPos < posDouble) { a1MaxNode = node; a1MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_1_pos_var+"\".");
                }
                else if(satisfyAxis2Rule && !satisfyAxis1Rule && !satisfyAxis3Rule) // assign node to axis 2
                {
                    Number pos = a2PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis2Min != null && minMax.axis2Min.compareTo(posDouble) > 0) || (minMax.axis2Max != null && minMax.axis2Max.compareTo(posDouble) < 0))
                            continue;
                        axis2_nodes_pos.put(node, pos);
                        if(a2MinNode == null || a2MinPos > posDouble) { a2MinNode = node; a2MinPos = posDouble; }
                        if(a2MaxNode == null || a2MaxPos < posDouble) { a2MaxNode = node; a2MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_2_pos_var+"\".");
                }
                else if(satisfyAxis3Rule && !satisfyAxis1Rule && !satisfyAxis2Rule) // assign node to axis 3
                {
                    Number pos = a3PositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((minMax.axis3Min != null && minMax.axis3Min.compareTo(posDouble) > 0) || (minMax.axis3Max != null && minMax.axis3Max.compareTo(posDouble) < 0))
                            continue;
                        axis3_nodes_pos.put(node, pos);
                        if(a3MinNode == null || a3MinPos > posDouble) { a3MinNode = node; a3MinPos = posDouble; }
                        if(a3MaxNode == null || a3MaxPos < posDouble) { a3MaxNode = node; a3MaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_3_pos_var+"\".");
                }
                else if(leftOverNodePos != null) // else, if there is a left-over case for this mapping parameter, assign node to this axis
                {
                    Number pos = leftOverPositionParamValues.get(node);
                    if(pos != null)
                    {
                        double posDouble = pos.doubleValue();
                        // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                        if((leftOverMin != null && leftOverMin.compareTo(posDouble) > 0) || (leftOverMax != null && leftOverMax.compareTo(posDouble) < 0))
                            continue;
                        leftOverNodePos.put(node, pos);
                        if(leftOverMinNode == null || leftOverMinPos > posDouble) { leftOverMinNode = node; leftOverMinPos = posDouble; }
                        if(leftOverMaxNode == null || leftOverMaxPos < posDouble) { leftOverMaxNode = node; leftOverMaxPos = posDouble; }
                    }
                    else System.out.println("Node \""+node.name+"\" does not have a value for \""+leftOverPosParam+"\".");
                }
                else // else, the node was not assigned to any axis
                    System.out.println("Node \""+node.name+"\" is not assigned to any axis.");
            }
        }
        else if(nodeAttributeNames.contains(axis_param.replaceFirst(Pattern.quote("$"), ""))) // a node parameter
        {
            // The stripped name is used only to read node attributes; tag_map_map and
            // stringAttributes keep the original tag with its '$'.
            axis_param = axis_param.replaceFirst(Pattern.quote("$"), "");
            for(Node node : graph.getVertices()) // check this node for its value corresponding to this tag
            {
                // Here the rules are tested against the attribute's first raw string value,
                // whereas the computed metrics are formatted first. Nodes without this attribute
                // are skipped without a message and never reach the left-over axis.
                HashMap<String,HashSet<String>> map = node.attributes;
                if(map != null && map.containsKey(axis_param))
                {
                    HashSet<String> value = map.get(axis_param);
                    boolean satisfyAxis1Rule = settingsState.useAxis1 && Calculator.evaluateBooleanRule(axis1Rule, value.iterator().next());
                    boolean satisfyAxis2Rule = settingsState.useAxis2 && Calculator.evaluateBooleanRule(axis2Rule, value.iterator().next());
                    boolean satisfyAxis3Rule = settingsState.useAxis3 && Calculator.evaluateBooleanRule(axis3Rule, value.iterator().next());
                    if(value != null)
                    {
                        if(satisfyAxis1Rule && !satisfyAxis2Rule && !satisfyAxis3Rule) // assign node to axis 1
                        {
                            Number pos = a1PositionParamValues.get(node);
                            if(pos != null)
                            {
                                double posDouble = pos.doubleValue();
                                // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                                if((minMax.axis1Min != null && minMax.axis1Min.compareTo(posDouble) > 0) || (minMax.axis1Max != null && minMax.axis1Max.compareTo(posDouble) < 0))
                                    continue;
                                axis1_nodes_pos.put(node, pos);
                                if(a1MinNode == null || a1MinPos > posDouble) { a1MinNode = node; a1MinPos = posDouble; }
                                if(a1MaxNode == null || a1MaxPos < posDouble) { a1MaxNode = node; a1MaxPos = posDouble; }
                            }
                            else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_1_pos_var+"\".");
                        }
                        else if(satisfyAxis2Rule && !satisfyAxis1Rule && !satisfyAxis3Rule) // assign node to axis 2
                        {
                            Number pos = a2PositionParamValues.get(node);
                            if(pos != null)
                            {
                                double posDouble = pos.doubleValue();
                                // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                                if((minMax.axis2Min != null && minMax.axis2Min.compareTo(posDouble) > 0) || (minMax.axis2Max != null && minMax.axis2Max.compareTo(posDouble) < 0))
                                    continue;
                                axis2_nodes_pos.put(node, pos);
                                if(a2MinNode == null || a2MinPos > posDouble) { a2MinNode = node; a2MinPos = posDouble; }
                                if(a2MaxNode == null || a2MaxPos < posDouble) { a2MaxNode = node; a2MaxPos = posDouble; }
                            }
                            else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_2_pos_var+"\".");
                        }
                        else if(satisfyAxis3Rule && !satisfyAxis1Rule && !satisfyAxis2Rule) // assign node to axis 3
                        {
                            Number pos = a3PositionParamValues.get(node);
                            if(pos != null)
                            {
                                double posDouble = pos.doubleValue();
                                // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                                if((minMax.axis3Min != null && minMax.axis3Min.compareTo(posDouble) > 0) || (minMax.axis3Max != null && minMax.axis3Max.compareTo(posDouble) < 0))
                                    continue;
                                axis3_nodes_pos.put(node, pos);
                                if(a3MinNode == null || a3MinPos > posDouble) { a3MinNode = node; a3MinPos = posDouble; }
                                if(a3MaxNode == null || a3MaxPos < posDouble) { a3MaxNode = node; a3MaxPos = posDouble; }
                            }
                            else System.out.println("Node \""+node.name+"\" does not have a value for \""+settingsState.axis_3_pos_var+"\".");
                        }
                        else if(leftOverNodePos != null) // else, if there is a left-over case for this mapping parameter, assign node to this axis
                        {
                            Number pos = leftOverPositionParamValues.get(node);
                            if(pos != null)
                            {
                                double posDouble = pos.doubleValue();
                                // ignore nodes outside the pre-set 'applicable' value range for the current position variable (if it was specified)
                                if((leftOverMin != null && leftOverMin.compareTo(posDouble) > 0) || (leftOverMax != null && leftOverMax.compareTo(posDouble) < 0))
                                    continue;
                                leftOverNodePos.put(node, pos);
                                if(leftOverMinNode == null || leftOverMinPos > posDouble) { leftOverMinNode = node; leftOverMinPos = posDouble; }
                                if(leftOverMaxNode == null || leftOverMaxPos < posDouble) { leftOverMaxNode = node; leftOverMaxPos = posDouble; }
                            }
                            else System.out.println("Node \""+node.name+"\" does not have a value for \""+leftOverPosParam+"\".");
                        }
                        else // else, the node was not assigned to any axis
                            System.out.println("Node \""+node.name+"\" is not assigned to any axis.");
                    }
                }
            }
        }
        else
            System.out.println("Unknown parameter selected for axis assignment: "+axis_param);
        // update left-over axis min/max nodes (if any )
        switch(leftOverAxis)
        {
            // The left-over axis's extremes were tracked in the leftOver variables, so they are
            // copied over that axis's own values here, because the state update below reads only
            // the a1/a2/a3 values. With no left-over axis (0), nothing changes.
            case 1: a1MinNode=leftOverMinNode; a1MinPos=leftOverMinPos; a1MaxNode=leftOverMaxNode; a1MaxPos=leftOverMaxPos; break;
            case 2: a2MinNode=leftOverMinNode; a2MinPos=leftOverMinPos; a2MaxNode=leftOverMaxNode; a2MaxPos=leftOverMaxPos; break;
            case 3: a3MinNode=leftOverMinNode; a3MinPos=leftOverMinPos; a3MaxNode=leftOverMaxNode; a3MaxPos=leftOverMaxPos; break;
        }
        
        // update state's axis min/max values with the computed min,max values for its corresponding position variables
        if(!axis1_nodes_pos.isEmpty()) // position values on axis 1 exist
        {
            // A bound is overwritten only when its auto flag is true or its current text is empty.
            // A null text with no auto flag is left unchanged. The Boolean flags may be null,
            // hence the null checks before unboxing.
            boolean updateStateA1Min = (settingsState.autoA1Min != null && settingsState.autoA1Min == true) || (settingsState.a1Min != null && settingsState.a1Min.isEmpty());
            boolean updateStateA1Max = (settingsState.autoA1Max != null && settingsState.autoA1Max == true) || (settingsState.a1Max != null && settingsState.a1Max.isEmpty());
        	// For a string-valued position variable, the stored bound is the text value of the
        	// extreme node, not its numeric index, for example a node name instead of 0.
        	if(stringAttributes.contains(settingsState.axis_1_pos_var))
            {
        	    if("name".equals(settingsState.axis_1_pos_var)) // pseudo-param 'name' of type string
        	    {
        	        if(updateStateA1Min)
                        settingsState.a1Min = a1MinNode.name;
        	        if(updateStateA1Max)
                        settingsState.a1Max = a1MaxNode.name;
        	    }
        	    else // a real (non-pseudo) attribute
        	    {
        	        if(updateStateA1Min)
        	            settingsState.a1Min = a1MinNode.attributes.get(settingsState.axis_1_pos_var).iterator().next();
        	        if(updateStateA1Max)
        	            settingsState.a1Max = a1MaxNode.attributes.get(settingsState.axis_1_pos_var).iterator().next();
        	    }
            }
        else
        {
            // NaN and infinite extremes are not written. Double.toString gives "3.0" for a
            // position of 3 and "1.0E-4" for 0.0001.
            if(!Double.isNaN(a1MinPos) && !Double.isInfinite(a1MinPos) && updateStateA1Min)
                settingsState.a1Min = Double.toString(a1MinPos);
            if(!Double.isNaN(a1MaxPos) && !Double.isInfinite(a1MaxPos) && updateStateA1Max)
                settingsState.a1Max = Double.toString(a1MaxPos);
        }
        }
        if(!axis2_nodes_pos.isEmpty()) // position values on axis 2 exist
        {
            boolean updateStateA2Min = (settingsState.autoA2Min != null && settingsState.autoA2Min == true) || (settingsState.a2Min != null && settingsState.a2Min.isEmpty());
            boolean updateStateA2Max = (settingsState.autoA2Max != null && settingsState.autoA2Max == true) || (settingsState.a2Max != null && settingsState.a2Max.isEmpty());
        	if(stringAttributes.contains(settingsState.axis_2_pos_var))
            {
        		if("name".equals(settingsState.axis_2_pos_var)) // pseudo-param 'name' of type string
        		{
        	        if(updateStateA2Min)
                        settingsState.a2Min = a2MinNode.name;
        	        if(updateStateA2Max)
                        settingsState.a2Max = a2MaxNode.name;
        		}
        		else // a real (non-pseudo) attribute
        		{
        	        if(updateStateA2Min)
                        settingsState.a2Min = a2MinNode.attributes.get(settingsState.axis_2_pos_var).iterator().next();
        	        if(updateStateA2Max)
                        settingsState.a2Max = a2MaxNode.attributes.get(settingsState.axis_2_pos_var).iterator().next();
        		}
            }
        else
        {
            if(!Double.isNaN(a2MinPos) && !Double.isInfinite(a2MinPos) && updateStateA2Min)
                settingsState.a2Min = Double.toString(a2MinPos);
            if(!Double.isNaN(a2MaxPos) && !Double.isInfinite(a2MaxPos) && updateStateA2Max)
                settingsState.a2Max = Double.toString(a2MaxPos);
        }
        }
        if(!axis3_nodes_pos.isEmpty()) // position values on axis 3 exist
        {
            boolean updateStateA3Min = (settingsState.autoA3Min != null && settingsState.autoA3Min == true) || (settingsState.a3Min != null && settingsState.a3Min.isEmpty());
            boolean updateStateA3Max = (settingsState.autoA3Max != null && settingsState.autoA3Max == true) || (settingsState.a3Max != null && settingsState.a3Max.isEmpty());
        	if(stringAttributes.contains(settingsState.axis_3_pos_var))
            {
        		if("name".equals(settingsState.axis_3_pos_var)) // pseudo-param 'name' of type string
        		{
        	        if(updateStateA3Min)
                        settingsState.a3Min = a3MinNode.name;
        	        if(updateStateA3Max)
                        settingsState.a3Max = a3MaxNode.name;
        		}
        		else // a real (non-pseudo) attribute
        		{
        	        if(updateStateA3Min)
                        settingsState.a3Min = a3MinNode.attributes.get(settingsState.axis_3_pos_var).iterator().next();
        	        if(updateStateA3Max)
                        settingsState.a3Max = a3MaxNode.attributes.get(settingsState.axis_3_pos_var).iterator().next();
        		}
            }
        else
        {
            if(!Double.isNaN(a3MinPos) && !Double.isInfinite(a3MinPos) && updateStateA3Min)
                settingsState.a3Min = Double.toString(a3MinPos);
            if(!Double.isNaN(a3MaxPos) && !Double.isInfinite(a3MaxPos) && updateStateA3Max)
                settingsState.a3Max = Double.toString(a3MaxPos);
        }
        }
    }
}
