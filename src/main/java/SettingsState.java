/*
 * Keeps every hive plot option as a public String or boxed field with a default. update merges
 * another instance in field by field, skipping its nulls, so an instance with most fields nulled
 * acts as a partial change; clone copies every field into a fresh instance. Since all fields hold
 * immutable Strings or boxed values, assigning a field on one instance never affects another
 * instance that shares the same value.
 */
import java.awt.Color;

/**
 * The settings that define how a hive plot assigns, positions and draws its nodes and edges.
 * A null field means "not set": update() leaves the matching field of the target alone.
 */
public class SettingsState {

	// axis assignment
	public String axis_var = "type";
	public String axis_1_rule = Calculator.NODE_TYPE_SOURCE;
	public String axis_2_rule = Calculator.NODE_TYPE_HUB;
	public String axis_3_rule = Calculator.NODE_TYPE_SINK;
	/**
	 * Boxed Boolean rather than boolean, so a field can be null and be skipped by update.
	 */
	public Boolean useAxis1 = true;
	public Boolean useAxis2 = true;
	public Boolean useAxis3 = true;

	// positions on the axes
	public String axis_1_pos_var = "degree";
	public String axis_2_pos_var = "degree";
	public String axis_3_pos_var = "degree";
	public Boolean autoA1Min = true;
	public Boolean autoA1Max = true;
	public Boolean autoA2Min = true;
	public Boolean autoA2Max = true;
	public Boolean autoA3Min = true;
	public Boolean autoA3Max = true;
	/**
	 * Bounds are strings so text can serve as a bound as well as a number; the tests set b and cz
	 * on a name axis. They stay null until set.
	 */
	public String a1Min = null;
	public String a1Max = null;
	public String a2Min = null;
	public String a2Max = null;
	public String a3Min = null;
	public String a3Max = null;

	// display options
	public Boolean rankOrderPos = false;
	public Boolean normalizePosAxis1 = false;
	public Boolean normalizePosAxis2 = false;
	public Boolean normalizePosAxis3 = false;
	public Boolean logTransformAxis1 = false;
	public Boolean logTransformAxis2 = false;
	public Boolean logTransformAxis3 = false;
	public Boolean reverseOrderAxis1 = false;
	public Boolean reverseOrderAxis2 = false;
	public Boolean reverseOrderAxis3 = false;
	public Boolean binning = false;
	public Integer bins = 10;
	/**
	 * Empty by default, so no format rule applies; the example puts one rule on each line.
	 */
	public String formatRules = "";

	// appearance: edgeType 1 merges edges on the same points, 2 draws one curve per edge,
	// 3 draws ribbons where both ends have a span
	public Integer edgeType = 1;
	/**
	 * Colours are stored as packed ARGB ints from Color.getRGB, e.g. opaque black is -16777216.
	 */
	public Integer nodeColor = Color.BLACK.getRGB();
	public Integer edgeColor = Color.GRAY.getRGB();
	public Integer minNodeOpacity = 100; // percent
	public Integer minNodeRadius = 3;
	public Integer maxNodeRadius = 8;
	public Integer minEdgeOpacity = 30; // percent
	public Integer minEdgeThickness = 1;
	public Integer maxEdgeThickness = 5;
	public Boolean normalizeNodeOpacity = false;
	public Boolean autoSize = false;
	public Boolean normalizeEdgeOpacity = true;
	public Boolean normalizeEdgeThickness = false;

	/**
	 * Copies every field of s that is not null.
	 */
	public void update(SettingsState s) {
		// A null argument changes nothing.
		if (s == null) {
			return;
		}
		// Each statement copies one field only when the source holds a value, so a source whose
		// fields are all null except bins = 20 changes only bins. A field added to the class must
		// be added here and in clone as well, or it is not copied.
		if (s.axis_var != null) axis_var = s.axis_var;
		if (s.axis_1_rule != null) axis_1_rule = s.axis_1_rule;
		if (s.axis_2_rule != null) axis_2_rule = s.axis_2_rule;
		if (s.axis_3_rule != null) axis_3_rule = s.axis_3_rule;
		if (s.useAxis1 != null) useAxis1 = s.useAxis1;
		if (s.useAxis2 != null) useAxis2 = s.useAxis2;
		if (s.useAxis3 != null) useAxis3 = s.useAxis3;
		if (s.axis_1_pos_var != null) axis_1_pos_var = s.axis_1_pos_var;
		if (s.axis_2_pos_var != null) axis_2_pos_var = s.axis_2_pos_var;
		if (s.axis_3_pos_var != null) axis_3_pos_var = s.axis_3_pos_var;
		if (s.autoA1Min != null) autoA1Min = s.autoA1Min;
		if (s.autoA1Max != null) autoA1Max = s.autoA1Max;
		if (s.autoA2Min != null) autoA2Min = s.autoA2Min;
		if (s.autoA2Max != null) autoA2Max = s.autoA2Max;
		if (s.autoA3Min != null) autoA3Min = s.autoA3Min;
		if (s.autoA3Max != null) autoA3Max = s.autoA3Max;
		if (s.a1Min != null) a1Min = s.a1Min;
		if (s.a1Max != null) a1Max = s.a1Max;
		if (s.a2Min != null) a2Min = s.a2Min;
		if (s.a2Max != null) a2Max = s.a2Max;
		if (s.a3Min != null) a3Min = s.a3Min;
		if (s.a3Max != null) a3Max = s.a3Max;
		if (s.rankOrderPos != null) rankOrderPos = s.rankOrderPos;
		if (s.normalizePosAxis1 != null) normalizePosAxis1 = s.normalizePosAxis1;
		if (s.normalizePosAxis2 != null) normalizePosAxis2 = s.normalizePosAxis2;
		if (s.normalizePosAxis3 != null) normalizePosAxis3 = s.normalizePosAxis3;
		if (s.logTransformAxis1 != null) logTransformAxis1 = s.logTransformAxis1;
		if (s.logTransformAxis2 != null) logTransformAxis2 = s.logTransformAxis2;
		if (s.logTransformAxis3 != null) logTransformAxis3 = s.logTransformAxis3;
		if (s.reverseOrderAxis1 != null) reverseOrderAxis1 = s.reverseOrderAxis1;
		if (s.reverseOrderAxis2 != null) reverseOrderAxis2 = s.reverseOrderAxis2;
		if (s.reverseOrderAxis3 != null) reverseOrderAxis3 = s.reverseOrderAxis3;
		if (s.binning != null) binning = s.binning;
		if (s.bins != null) bins = s.bins;
		// An empty formatRules string is not null, so it does replace the existing rules.
		if (s.formatRules != null) formatRules = s.formatRules;
		if (s.edgeType != null) edgeType = s.edgeType;
		if (s.nodeColor != null) nodeColor = s.nodeColor;
		if (s.edgeColor != null) edgeColor = s.edgeColor;
		if (s.minNodeOpacity != null) minNodeOpacity = s.minNodeOpacity;
		if (s.minNodeRadius != null) minNodeRadius = s.minNodeRadius;
		if (s.maxNodeRadius != null) maxNodeRadius = s.maxNodeRadius;
		if (s.minEdgeOpacity != null) minEdgeOpacity = s.minEdgeOpacity;
		if (s.minEdgeThickness != null) minEdgeThickness = s.minEdgeThickness;
		if (s.maxEdgeThickness != null) maxEdgeThickness = s.maxEdgeThickness;
		if (s.normalizeNodeOpacity != null) normalizeNodeOpacity = s.normalizeNodeOpacity;
		if (s.autoSize != null) autoSize = s.autoSize;
		if (s.normalizeEdgeOpacity != null) normalizeEdgeOpacity = s.normalizeEdgeOpacity;
		if (s.normalizeEdgeThickness != null) normalizeEdgeThickness = s.normalizeEdgeThickness;
	}

	@Override
	public SettingsState clone() {
		// Starts from a new instance's defaults and then overwrites every field, so nulls in this
		// instance are copied as nulls, unlike in update.
		SettingsState theClone = new SettingsState();
		theClone.axis_var = axis_var;
		theClone.axis_1_rule = axis_1_rule;
		theClone.axis_2_rule = axis_2_rule;
		theClone.axis_3_rule = axis_3_rule;
		theClone.useAxis1 = useAxis1;
		theClone.useAxis2 = useAxis2;
		theClone.useAxis3 = useAxis3;
		theClone.axis_1_pos_var = axis_1_pos_var;
		theClone.axis_2_pos_var = axis_2_pos_var;
		theClone.axis_3_pos_var = axis_3_pos_var;
		theClone.autoA1Min = autoA1Min;
		theClone.autoA1Max = autoA1Max;
		theClone.autoA2Min = autoA2Min;
		theClone.autoA2Max = autoA2Max;
		theClone.autoA3Min = autoA3Min;
		theClone.autoA3Max = autoA3Max;
		theClone.a1Min = a1Min;
		theClone.a1Max = a1Max;
		theClone.a2Min = a2Min;
		theClone.a2Max = a2Max;
		theClone.a3Min = a3Min;
		theClone.a3Max = a3Max;
		theClone.rankOrderPos = rankOrderPos;
		theClone.normalizePosAxis1 = normalizePosAxis1;
		theClone.normalizePosAxis2 = normalizePosAxis2;
		theClone.normalizePosAxis3 = normalizePosAxis3;
		theClone.logTransformAxis1 = logTransformAxis1;
		theClone.logTransformAxis2 = logTransformAxis2;
		theClone.logTransformAxis3 = logTransformAxis3;
		theClone.reverseOrderAxis1 = reverseOrderAxis1;
		theClone.reverseOrderAxis2 = reverseOrderAxis2;
		theClone.reverseOrderAxis3 = reverseOrderAxis3;
		theClone.binning = binning;
		theClone.bins = bins;
		theClone.formatRules = formatRules;
		theClone.edgeType = edgeType;
		theClone.nodeColor = nodeColor;
		theClone.edgeColor = edgeColor;
		theClone.minNodeOpacity = minNodeOpacity;
		theClone.minNodeRadius = minNodeRadius;
		theClone.maxNodeRadius = maxNodeRadius;
		theClone.minEdgeOpacity = minEdgeOpacity;
		theClone.minEdgeThickness = minEdgeThickness;
		theClone.maxEdgeThickness = maxEdgeThickness;
		theClone.normalizeNodeOpacity = normalizeNodeOpacity;
		theClone.autoSize = autoSize;
		theClone.normalizeEdgeOpacity = normalizeEdgeOpacity;
		theClone.normalizeEdgeThickness = normalizeEdgeThickness;
		return theClone;
	}
}
