import java.util.ArrayList;
import javax.swing.JComponent;

public final class HivePlot extends JComponent {

  /**
   * Per-axis bounds; null means no fixed bound was given for that end of the axis.
   */
  public class AxesMinMax {

  	Double axis1Min = null;
  	Double axis1Max = null;
  	Double axis2Min = null;
  	Double axis2Max = null;
  	Double axis3Min = null;
  	Double axis3Max = null;

  	/*
  	 *  Update min max of axes.
  	 */
  	public void update(final AxesMinMax pMinMax) {

  		// A null in pMinMax also clears the matching bound here, so this replaces all six values
  		// rather than merging them.
  		this.axis1Min = (pMinMax.axis1Min != null) ? pMinMax.axis1Min : null;
  		this.axis1Max = (pMinMax.axis1Max != null) ? pMinMax.axis1Max : null;
  		this.axis2Min = (pMinMax.axis2Min != null) ? pMinMax.axis2Min : null;
  		this.axis2Max = (pMinMax.axis2Max != null) ? pMinMax.axis2Max : null;
  		this.axis3Min = (pMinMax.axis3Min != null) ? pMinMax.axis3Min : null;
  		this.axis3Max = (pMinMax.axis3Max != null) ? pMinMax.axis3Max : null;

    }
  }

  /*
   * Fill hive plot axes values for new axes nodes values
   */
  private HivePlot.AxesMinMax assignNumericalAxesMinMax(final SettingsState pSettingsState, final String pTag) {

    // init axes min max values
    final HivePlot.AxesMinMax minMax = new HivePlot.AxesMinMax();

    // update axis 1 min max
    if (pTag.equals(pSettingsState.axis_1_pos_var)) {
      // A bound is fixed only when its auto flag is explicitly false; a null flag is treated like
      // true.
      if (pSettingsState.autoA1Min != null && !pSettingsState.autoA1Min) {
        if (pSettingsState.a1Min != null && !pSettingsState.a1Min.isEmpty()) {
          // An unparsable entry is logged and leaves this bound null; the remaining bounds are
          // still read.
          try {
						minMax.axis1Min = Double.parseDouble(pSettingsState.a1Min);
          } catch (NumberFormatException ex) {
            System.out.println("ERROR: axis 1 min \"" + pSettingsState.a1Min + "\" is not a number.");
          }
        }
      }
      if (pSettingsState.autoA1Max != null && !pSettingsState.autoA1Max) {
        if (pSettingsState.a1Max != null && !pSettingsState.a1Max.isEmpty()) {
          try{
						minMax.axis1Max = Double.parseDouble(pSettingsState.a1Max);
          } catch (NumberFormatException ex) {
            System.out.println("ERROR: axis 1 max \"" + pSettingsState.a1Max + "\" is not a number.");
          }
        }
      }
    }

    // update axis 2 min max
    if (pTag.equals(pSettingsState.axis_2_pos_var)) {
      if (pSettingsState.autoA2Min != null && !pSettingsState.autoA2Min) {
        if (pSettingsState.a2Min != null && !pSettingsState.a2Min.isEmpty()) {
          try {
						minMax.axis2Min = Double.parseDouble(pSettingsState.a2Min);
          } catch (NumberFormatException ex) {
            System.out.println("ERROR: axis 2 min \"" + pSettingsState.a2Min + "\" is not a number.");
          }
        }
      }
      if (pSettingsState.autoA2Max != null && !pSettingsState.autoA2Max) {
        if (pSettingsState.a2Max != null && !pSettingsState.a2Max.isEmpty()) {
          try {
						minMax.axis2Max = Double.parseDouble(pSettingsState.a2Max);
          } catch (NumberFormatException ex) {
            System.out.println("ERROR: axis 2 max \"" + pSettingsState.a2Max + "\" is not a number.");
          }
        }
      }
    }

    // update axis 3 min max
    if (pTag.equals(pSettingsState.axis_3_pos_var)) {
      if (pSettingsState.autoA3Min != null && !pSettingsState.autoA3Min) {
        if (pSettingsState.a3Min != null && !pSettingsState.a3Min.isEmpty()) {
          try {
						minMax.axis3Min = Double.parseDouble(pSettingsState.a3Min);
          } catch (NumberFormatException ex) {
            System.out.println("ERROR: axis 3 min \"" + pSettingsState.a3Min + "\" is not a number.");
          }
        }
      }
      if (pSettingsState.autoA3Max != null && !pSettingsState.autoA3Max) {
        if (pSettingsState.a3Max != null && !pSettingsState.a3Max.isEmpty()) {
          try {
						minMax.axis3Max = Double.parseDouble(pSettingsState.a3Max);
          } catch (NumberFormatException ex) {
            System.out.println("ERROR: axis 3 max \"" + pSettingsState.a3Max + "\" is not a number.");
          }
        }
      }
    }

    // Only axes whose position variable equals pTag get bounds, and one tag can match several
    // axes; all others stay null.
    return minMax;
  }

  /*
   * Fill hive plot axes values for new axes nodes values
   */
  private HivePlot.AxesMinMax assignStringAxesMinMax(final SettingsState pSettingsState,
                                                     final String pTag,
                                                     final ArrayList<String> pSortedList) {

    // init axes min max values
    final HivePlot.AxesMinMax minMax = new HivePlot.AxesMinMax();

    // update axis 1 min max
    if (pTag.equals(pSettingsState.axis_1_pos_var) && pSettingsState.useAxis1) {
      if ((pSettingsState.autoA1Min != null && !pSettingsState.autoA1Min) &&
			    (pSettingsState.a1Min != null && !pSettingsState.a1Min.isEmpty())) {
				// Min becomes the index of the first entry not less than a1Min, using
				// case-sensitive String.compareTo, so pSortedList must be sorted in that same
				// order. For ["b","d","f"], "c" gives 1; a bound above every entry leaves the min
				// null.
				int index = 0;
				for(final String val : pSortedList) {
					if(pSettingsState.a1Min.compareTo(val) <= 0) {
						minMax.axis1Min = (double)index;
						break;
					}
					index++;
				}
      }
      // Max becomes the index of the last entry not greater than a1Max, found by scanning from the
      // end. With the same list, "e" gives 1; a bound below every entry leaves the max null.
      if ((pSettingsState.autoA1Max != null && !pSettingsState.autoA1Max) &&
			    (pSettingsState.a1Max != null && !pSettingsState.a1Max.isEmpty())) {
				for (int i = pSortedList.size()-1; i >= 0; i--) {
					if (pSettingsState.a1Max.compareTo(pSortedList.get(i)) >= 0) {
						minMax.axis1Max = (double)i;
						break;
					}
				}
      }
    }

    // update axis 2 min max
    if (pTag.equals(pSettingsState.axis_2_pos_var) && pSettingsState.useAxis2) {
      if ((pSettingsState.autoA2Min != null && !pSettingsState.autoA2Min) &&
			    (pSettingsState.a2Min != null && !pSettingsState.a2Min.isEmpty())) {
				int index = 0;
				for(final String val : pSortedList) {
					if(pSettingsState.a2Min.compareTo(val) <= 0) {
						minMax.axis2Min = (double) index;
						break;
					}
					index++;
				}
      }
      if ((pSettingsState.autoA2Max != null && !pSettingsState.autoA2Max) &&
			    (pSettingsState.a2Max != null && !pSettingsState.a2Max.isEmpty())) {
				for (int i = pSortedList.size()-1; i >= 0; i--) {
					if (pSettingsState.a2Max.compareTo(pSortedList.get(i)) >= 0) {
						minMax.axis2Max = (double) i;
						break;
					}
				}
      }
    }

    // update axis 3 min max
    if (pTag.equals(pSettingsState.axis_3_pos_var) && pSettingsState.useAxis3) {
      if ((pSettingsState.autoA3Min != null && !pSettingsState.autoA3Min) &&
			    (pSettingsState.a3Min != null && !pSettingsState.a3Min.isEmpty())) {
				int index = 0;
				for(final String val : pSortedList) {
					if(pSettingsState.a3Min.compareTo(val) <= 0) {
						minMax.axis3Min = (double) index;
						break;
					}
					index++;
				}
      }
      if ((pSettingsState.autoA3Max != null && !pSettingsState.autoA3Max) &&
			    (pSettingsState.a3Max != null && !pSettingsState.a3Max.isEmpty())) {
				for (int i = pSortedList.size()-1; i >= 0; i--) {
					if (pSettingsState.a3Max.compareTo(pSortedList.get(i)) >= 0) {
						minMax.axis3Max = (double) i;
						break;
					}
				}
      }
    }

    // These bounds are positions in pSortedList, not string values, and stay null for axes that
    // are not matched or not in use.
    return minMax;
  }
}
