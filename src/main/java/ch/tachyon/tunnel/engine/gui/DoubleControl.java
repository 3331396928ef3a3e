package ch.tachyon.tunnel.engine.gui;

import ch.tachyon.tunnel.engine.ProcessingInfoBridge;
import ch.tachyon.tunnel.engine.utils.DoubleConverter;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BoxLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A control for editing a <code>double</code> or a <code>float</code>
 * parameter.
 */
public class DoubleControl extends JPanel {

	private final IParameter parameter;
	private final IProcessingInfo info;
	private final ScaleType scaleType;
	/** Minimum value */
	private final double minValue;
	/** Maximum value */
	private final double maxValue;
	/** Number of steps for the spinner control (not the slider control) */
	private final int nbSteps;
	private JSlider slider;
	private JSpinner spinner;
	/** Current value of the parameter "parameter" */
	private double curValue;
	/**
	 * Set to <code>true</code> while this dialog is modifying
	 * the value. Used to avoid loops.
	 */
	private boolean isAdjusting = false;

	/**
	 * Constructor
	 * @param parameter The parameter which will be controlled
	 * @param info Used for transforming the values
	 */
	public DoubleControl(IParameter parameter, IProcessingInfo info) {
		this.parameter = parameter;
		this.info = info;
		this.scaleType = parameter.getScaleType();
		Range range = parameter.getRange();
		// Without a Range the bounds are infinite, which disables the slider and selects the plain
		// spinner model below.
		minValue = range == null
				? Double.NEGATIVE_INFINITY : range.minValue();
		maxValue = range == null
				? Double.POSITIVE_INFINITY : range.maxValue();
		curValue = readValue();

		// Parameter check
		if(minValue > maxValue)
			throw new IllegalArgumentException(
					"minValue (" + minValue
					+ ") cannot be greater than maxValue (" + maxValue
					+ ") for parameter " + parameter);
		// A value that is not a Number reads as 0.0, so it fails here when the range excludes
		// zero.
		if(curValue < minValue)
			throw new IllegalArgumentException(
					"defaultValue (" + curValue
					+ ") cannot be less than minValue (" + minValue
					+ ") for parameter " + parameter);
		if(curValue > maxValue)
			throw new IllegalArgumentException(
					"defaultValue (" + curValue
					+ ") cannot be greater than maxValue (" + maxValue
					+ ") for parameter " + parameter);

		// Without a Scale annotation the spinner steps through the range in 10 steps.
		Scale scale = parameter.getAnnotation(Scale.class);
		if(scale != null)
			nbSteps = scale.steps();
		else
			nbSteps = 10;

		this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		// Create a slider only if the range is finite
		if(!Double.isInfinite(minValue) && !Double.isInfinite(maxValue)) {
			// The slider has integer positions 0 to 1000 over the scaled domain; see toSlider.
			slider = new JSlider(
					JSlider.HORIZONTAL,
					toSlider(minValue),
					toSlider(maxValue),
					toSlider(curValue));
			this.add(slider);

			if(parameter.getDescription() != null) {
				String tooltip = ParameterGuiBuilder.formatMultiLineAsHtml(
						parameter.getDescription());
				slider.setToolTipText(tooltip);
			}

			slider.setMinimum(toSlider(minValue));
			slider.setMaximum(toSlider(maxValue));
			slider.setValue(toSlider(curValue));
			slider.setPaintLabels(false);

		  if(UIManager.getLookAndFeel().getName().contains("GTK")) {
		  	// With the GTK look and feel, the slider font size is set to 0
        try {
        	slider.setFont(getFont().deriveFont(0.0f));
        }
        catch(Exception exc) {
        	exc.printStackTrace();
        }
		  }

			// sliderUpdated sets the spinner, whose listener then fires; the flag makes it return
			// at once, which breaks the loop.
			slider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if(isAdjusting)
						return;
					isAdjusting = true;
					sliderUpdated();
					isAdjusting = false;
				}
			});
			// Only the spinner takes keyboard focus.
			slider.setFocusable(false);
		}

		spinner = new JSpinner();
		this.add(spinner);

		if(parameter.getDescription() != null) {
			String tooltip = ParameterGuiBuilder.formatMultiLineAsHtml(
					parameter.getDescription());
			spinner.setToolTipText(tooltip);
		}

		// Create a suitable model; its values belong to the transformed domain
		final double maxValueT = transformValue(maxValue);
		final double minValueT = transformValue(minValue);
		final double curValueT = transformValue(curValue);
		// The step size is in the scaled domain; e.g. range 0 to 100 with 10 steps gives 10.
		final double ticks = (maxValue - minValue) / nbSteps;

		SpinnerModel model =
			new SpinnerNumberModel(curValueT, minValueT, maxValueT, ticks)
			{
				private static final long serialVersionUID = 3232386477406960692L;

				@Override
				public Object getNextValue() {
					// Steps are made in the scaled domain, like the slider.
					// The value of the spinner belongs to the transformed domain.
					double curValueT = (Double) super.getValue();
					double curValue = untransformValue(curValueT);
					// Step in the scaled domain, map back, then transform, and clamp to the
					// transformed bounds.
					double result = backScale(forwScale(curValue) + super.getStepSize().doubleValue());
					double resultT = transformValue(result);
					if(resultT < minValueT)
						resultT = minValueT;
					else if(resultT > maxValueT)
						resultT = maxValueT;
					return resultT;
				}

				@Override
				public Object getPreviousValue() {
					// See getNextValue
					// The value of the spinner belongs to the transformed domain.
					double curValueT = (Double) super.getValue();
					double curValue = untransformValue(curValueT);
					double result = backScale(forwScale(curValue) - super.getStepSize().doubleValue());
					double resultT = transformValue(result);
					if(resultT < minValueT)
						resultT = minValueT;
					else if(resultT > maxValueT)
						resultT = maxValueT;
					return resultT;
				}
			};

		if(!Double.isInfinite(minValue) && !Double.isInfinite(maxValue))
			spinner.setModel(model);
		else
			// Infinite range: plain model with a step of 1
			spinner.setModel(
					new SpinnerNumberModel(
							curValueT,
							minValue,
							maxValue,
							1.0));

		// Select the whole text when the field gains the focus
		JFormattedTextField textField =
			((JSpinner.NumberEditor) spinner.getEditor()).getTextField();
		// Final copy so the anonymous listener below can use it.
		final JFormattedTextField textField_ = textField;

		// Keep the width of the text field within [5, 20] columns
		int columns = textField.getColumns();
		if(columns < 5)
			textField.setColumns(5);
		else if(columns > 20)
			textField.setColumns(20);

		textField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Deferred so it runs after the formatted field's own focus handling, which would
				// otherwise reset the selection.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						textField_.selectAll();
					}
				});
			}
		});

		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if(isAdjusting)
					return;
				isAdjusting = true;
				spinnerUpdated();
				isAdjusting = false;
			}
		});

	}

	/**
	 * Reads the value of the parameter {@link #parameter}.
	 * @return The value
	 */
	private double readValue() {
		Object data = parameter.getInternalValue();
		if(data instanceof Number)
			return ((Number) data).doubleValue();
		else
			return 0.0;
	}

	/**
	 * Writes the value of the parameter {@link #parameter}.
	 * @param value The new value
	 */
	private void writeValue(double value) {
		// Converted to the parameter's own type; integer types are rounded.
		parameter.setInternalValue(DoubleConverter.fromDouble(value, parameter.getType()));
	}

	private double transformValue(double value) {
		return parameter.getTransform().transform(value,
				new ProcessingInfoBridge(info)).doubleValue();
	}

	private double untransformValue(double value) {
		return parameter.getTransform().untransform(value,
				new ProcessingInfoBridge(info)).doubleValue();
	}

	/**
	 * Fires a new parameter value. The value will be clipped
	 * if needed, then compared to the current value. If it is the
	 * same, nothing happens. Otherwise, the value is set to the
	 * host, and <code>true</code> is returned.
	 * @param value The new value
	 * @return Whether a the value has changed
	 */
	private boolean fireValue(double value) {
		// Clip to the untransformed range; the exact comparison means only real changes reach the
		// parameter and the other control.
		value = Math.max(value, minValue);
		value = Math.min(value, maxValue);
		if(curValue != value) {
			curValue = value;
			writeValue(value);
			return true;
		}
		return false;
	}

	private void sliderUpdated() {
		if(fireValue(fromSlider(slider.getValue())))
			updateSpinner();
	}

	private void spinnerUpdated() {
		// The spinner holds a transformed value, so it is untransformed before clipping and
		// storing.
		if(fireValue(untransformValue(((Number) spinner.getValue()).doubleValue())))
			updateSlider();
	}

	private void updateSlider() {
		if(slider != null)
			slider.setValue(toSlider(curValue));
	}

	private void updateSpinner() {
		spinner.setValue(Double.valueOf(transformValue(curValue)));
	}

	private double forwScale(double value) {
		// Clipping keeps results from the scale type inside [minValue, maxValue], even after
		// rounding.
		double result = scaleType.forwScale(value, minValue, maxValue);
		// Clip to the range
		if(result < minValue)
			result = minValue;
		else if(result > maxValue)
			result = maxValue;
		return result;
	}

	private double backScale(double value) {
		double result = scaleType.backScale(value, minValue, maxValue);
		// Clip to the range
		if(result < minValue)
			result = minValue;
		else if(result > maxValue)
			result = maxValue;
		return result;
	}

	/**
	 * Transforms a model value to a slider value.
	 * @param value Model value
	 * @return Slider value
	 */
	private int toSlider(double value) {
		value = forwScale(value);
		// Adding 0.5 rounds to nearest. With range 0 to 10 and an identity scale, 2.4996 gives
		// 249.96 + 0.5, stored as 250.
		return (int) (1000 * (value - minValue) / (maxValue - minValue) + 0.5);
	}

	/**
	 * Transforms a slider value to a model value.
	 * @param value Slider value
	 * @return Model value
	 */
	private double fromSlider(int value) {
		// Inverse of toSlider: with range 0 to 10, position 250 gives 2.5 before backScale.
		double res = (value * (maxValue - minValue)) / 1000 + minValue;
		return backScale(res);
	}

}
