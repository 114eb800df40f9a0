/*
 * Holds one formatting rule's optional settings, where a null field means the rule leaves that
 * property alone. update layers another rule's non-null settings on top of this one, so applying
 * rules in order lets later ones override earlier ones. clone produces an independent copy.
 */
import java.awt.Color;

public class FormatRuleProperties {

	Integer thickness = null;
	Integer size = null;
	Color rgb = null;
	Boolean visible = null;
	Boolean autonode = true;
	Float opacity = null;
	int depth = 1;
	int priority = 0;

	// labels
	Boolean label = null;
	
	public boolean isEmpty() {
		// Depth and priority are not checked, and autonode starts as true, so a newly built
		// instance reports not empty until autonode is set to null.
		return thickness == null && size == null && rgb == null && visible == null && opacity == null && autonode == null && label == null;
	}

	@Override
	public FormatRuleProperties clone() {
		FormatRuleProperties theClone = new FormatRuleProperties();
		theClone.depth = this.depth;
		if (opacity != null) {
			theClone.opacity = opacity.floatValue();
		}
		if (rgb != null) {
			// The colour is rebuilt from its packed ARGB value, so the clone holds its own Color
			// object.
			theClone.rgb = new Color(rgb.getRGB());
		}
		if (thickness != null) {
			theClone.thickness = thickness.intValue();
		}
		if (visible != null) {
			theClone.visible = visible.booleanValue();
		}
		if (size != null) {
			theClone.size = size.intValue();
		}
		if (autonode != null) {
			theClone.autonode = autonode.booleanValue();
		}
		if (label != null) {
			theClone.label = label.booleanValue();
		}
		theClone.priority = this.priority;
		return theClone;
	}
	
	public void update(FormatRuleProperties newProperties) {
		if (newProperties != null) {
			// Depth and priority are primitives with no unset state, so they are always taken from
			// the newer properties, even when that rule set only other fields.
			depth = newProperties.depth;
			if (newProperties.opacity != null) {
				opacity = newProperties.opacity.floatValue();
			}
			if (newProperties.rgb != null) {
				rgb = new Color(newProperties.rgb.getRGB());
			}
			if (newProperties.thickness != null) {
				thickness = newProperties.thickness.intValue();
			}
			if (newProperties.visible != null) {
				visible = newProperties.visible.booleanValue();
			}
			if (newProperties.size != null) {
				size = newProperties.size.intValue();
			}
			if (newProperties.autonode != null) {
				autonode = newProperties.autonode.booleanValue();
			}
			if (newProperties.label != null) {
				label = newProperties.label.booleanValue();
			}
			priority = newProperties.priority;
		}
	}
}
