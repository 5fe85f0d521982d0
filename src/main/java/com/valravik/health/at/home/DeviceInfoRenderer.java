/*
 * Fills a device detail view with one device's identity, regulatory data, one selected measurement
 * set and its timestamps. The constructor stores the Context and then calls populate. populate
 * reads the device's MdsIntermediary and the chosen MeasurementSet from a ConnectionBatch while
 * holding ConnectionBatch.lock, and writes the results into an ImageView and four TextViews found
 * by id. Each metric becomes text through one of the static formatters: compound entries, a
 * numeric value with temperature or weight conversion, an enumerated code, or bit flags. Optional
 * duration, facet and setting notes follow, and formatTimestamp builds the reported and corrected
 * time lines.
 */
package com.valravik.health.at.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravik.intermediary.CompoundEntry;
import com.valravik.intermediary.EnumEntry;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.NumericEntry;
import com.valravik.intermediary.TimeStruct;
import com.valravik.intermediary.MdcDictionary;
import com.valravik.intermediary.AvaStruct;
import com.valravik.intermediary.FloatAvaStruct;
import com.valravik.intermediary.LongAvaStruct;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.manager.HexUtils;

import fhir.model.RegCertDataList;

import java.util.Locale;

/**
 * This Class shows the device and measurement details in a given view.
 */
class DeviceInfoRenderer
{
	/**
	 * Used by getDeviceDrawable to load the icon and passed to every AppLog call in populate.
	 */
	Context context;
	private static String logTag = "com.valravik.health.at.home.s0";

	/**
	 * This method constructor calls populate method for showing the device and measurement data.
	 */
	DeviceInfoRenderer(View view, ConnectionBatch contents, int index, Context context)
	{
		// Must be assigned before populate runs, because populate needs it for the icon and for
		// logging.
		this.context = context;
		populate(view, contents, index);
	}

	/**
	 * This method populates view of the device and measurement data for the selected device.
	 */
	private void populate(View view, final ConnectionBatch contents, final int index)
	{
		// All reads from contents happen inside one block synchronized on the static
		// ConnectionBatch.lock. Other code that synchronizes on the same lock cannot run while the
		// view is being filled.
		synchronized (ConnectionBatch.lock)
		{
			// The icon below comes from the first specialization's seconds value. With no
			// specializations, 0 is passed and getDeviceDrawable shows the unknown image unless 0
			// is mapped.
			MdsIntermediary mds = contents.getMdsIntermediary();

			((ImageView) view.findViewById(R.id.device_image_full)).setImageDrawable(
									getDeviceDrawable(mds.getSpecializations().isEmpty() ? 0 : mds.getSpecializations().get(0).getSeconds(), context));
			((TextView) view.findViewById(R.id.device_text_full1)).setText(
				"Name: "         + mds.getVendorName() + "\n" +
				"Manufacturer: " + mds.getDeviceName() + "\n" +
				"Model: "        + mds.getSerialNumber() + "\n" +
				"SystemId: "     + "0x" + mds.getSystemId() + "\n" +
				"Address: "      + mds.getBluetoothAddress());

			TextView deviceView = (TextView) view.findViewById(R.id.device_text_full2);

			// Stays empty when RegCertDataList rejects the payload with IllegalArgumentException,
			// so the second block then ends after the Software line.
			String informationLevel = "";
			try
			{
				RegCertDataList regulatoryInformation = new RegCertDataList(mds.getPayload());
				// A flags value of -1 gives "unknown"; otherwise isUnknownFlag() true gives
				// "regulated" and false gives "unregulated".
				String                  status = regulatoryInformation.getFlags() == -1? "unknown" : regulatoryInformation.isUnknownFlag() ? "regulated" : "unregulated";

				informationLevel =

					"\nContinua: " + regulatoryInformation.getVersion() + "\n" +
					"FDA Regulation Status: " + status + "\n" +
					"Continua certified: " + (!regulatoryInformation.getTcodes().isEmpty() ? "Yes" : "No");
			}
			catch (IllegalArgumentException ex)
			{
				//ignore
			}

			deviceView.setText(
				"Serial No: " + mds.getHardwareVersion() + "\n" +
				"Firmware: " + mds.getLocation() + "\n" +
				"Hardware: " + mds.getModelName() + "\n" +
				"Software: " + mds.getDeviceDescription() + informationLevel);

			MeasurementSet mset = contents.getGroups(ConfigStore.plottable).get(index);

			StringBuilder measurements = new StringBuilder();
			String personId = "";
			for (int i = 0; i < mset.getMetrics().size(); ++i)
			{
				MetricIntermediary group = mset.getMetrics().get(i);
				// Person Id comes from the first metric whose max code is not 65535; later metrics
				// never replace it.
				if (group.getMaxCode() != 65535 && personId.isEmpty())
				{
					personId = String.valueOf(group.getMaxCode());
				}
				String groupText0;

				// Only one body format is chosen per metric, in this order: compound, numeric,
				// enum. An enum entry with neither a long code nor the disabled or enabled marker
				// adds no body text.
				if (group.hasCompoundEntries())
				{
					groupText0 = formatCompoundEntries(group);
					measurements.append(groupText0);
				}
				else if (group.hasNumericEntry())
				{
					groupText0 = formatNumericValue(group);
					measurements.append(groupText0);
				}
				else if (group.hasEnumEntry())
				{
					if (group.getEnumEntry().hasLongCode())
					{
						groupText0 = formatSimpleValue(group);
						measurements.append(groupText0);
					}
					else if (group.getEnumEntry().isDisabled() || group.getEnumEntry().isEnabled())
					{
						groupText0 = formatFlags(group);
						measurements.append(groupText0);
					}
				}
				// Duration, facet and setting notes are appended after the body whichever format
				// was chosen, including when none was.
				if (group.hasFloatValue())
				{
					measurements.append(" duration: ");

					measurements.append(group.getFloatValue().toDecimalString());
					measurements.append(" sec");
				}

				if (group.hasFacets() && !group.getFacets().getBlobs().isEmpty())
				{
					AppLog.logMessage(logTag, context, "d",
							"HH2: AVA measurement components present");
					for (byte[] ava : group.getFacets().getBlobs())
					{
						AvaStruct facet = new AvaStruct(ava);

						// Only the low 16 bits of the facet code select the case. Codes other than
						// 2378 and 2702 are logged and otherwise ignored.
						long attributeId = facet.getCode() & 0xFFFF;
						AppLog.logMessage(logTag, context, "d",
								"HH2: Ava attribute id " + attributeId);

						switch ((int) attributeId)
						{
							case 2378:
							{
								FloatAvaStruct accuracy = new FloatAvaStruct(ava);
								measurements.append(" Msmt accuracy ");
								measurements.append(accuracy.getFloatValue().toDecimalString());

								// The unit for the accuracy comes from the numeric entry's offset,
								// or else from the first compound entry's extra code. A code of 0
								// means no unit is appended.
								long code = 0;
								if (group.hasNumericEntry())
								{
									code = group.getNumericEntry().getOffset();
								}
								else if (group.hasCompoundEntries())
								{
									code = group.getCompoundEntries().get(0).getExtraCode();
								}
								if (code != 0)
								{
									measurements.append(" ");
									measurements.append(MetricFormatter.format(code));
								}
								break;
							}

							case 2702:
							{
								LongAvaStruct contextId = new LongAvaStruct(ava);
								measurements.append(" Context Id: ");
								measurements.append(contextId.getValue());
								break;
							}

							default:
								break;
						}
					}
				}
				if (group.isComplete())
				{
					measurements.append("\nMeasurement is a setting");
				}
				// Metrics are separated by a newline, but no newline is added after the last one.
				if (i < mset.getMetrics().size() - 1)
				{
					measurements.append("\n");
				}
			}

			// The person line is added only when some metric supplied an id.
			if (!personId.isEmpty())
			{
				measurements.append("\nPerson Id: ");
				measurements.append(personId);
				measurements.append("\n\n");
			}

			((TextView) view.findViewById(R.id.msmt_text_full)).setText(measurements.toString());

			TextView timestampView = (TextView) view.findViewById(R.id.msmt_text_timestamp_full);
			// Every timestamp line uses metric 0, so the set must hold at least one metric.
			String correctedTimeText = formatTimestamp(mset.getMetrics().get(0), mds, false);
			String svcClosed = "";
			// When reporting is enabled, a fixed time-fault message replaces the corrected time.
			if (!mds.isReportingEnabled())
			{
				svcClosed =
					formatTimestamp(mset.getMetrics().get(0), mds, true);
			}
			else
			{
				svcClosed = "TIME FAULT: " + "Reported time untrusted.";
			}

			// The reported line is added only if its text contains "Reported". This excludes the
			// "Received at" prefix used for absolute metrics and the "Unable to obtain time stamp"
			// message.
			String text = svcClosed +
				(correctedTimeText.contains("Reported") ? "\n" + correctedTimeText : "");

			// The session duration is shown only for a first metric that is not marked as a
			// setting and has a float value.
			if (!mset.getMetrics().get(0).isComplete() && mset.getMetrics().get(0).hasFloatValue())
			{
				text += "\nSession duration " + mset.getMetrics().get(0).getFloatValue().toDecimalString() + " sec";
			}
			timestampView.setText(text);
		}
	}

	/**
	 * This method formats compound entried if present in the metrics.
	 */
	private static String formatCompoundEntries(MetricIntermediary group)
	{
		StringBuilder groupText = new StringBuilder();
		for (CompoundEntry entry : group.getCompoundEntries())
		{
			final String mainCode;
			final String extraCode;

			mainCode = MetricFormatter.format(entry.getSubtypeCode());
			extraCode = entry.hasExtraCode() ? MetricFormatter.format(entry.getExtraCode()) : "";
			groupText.append(mainCode + ": ");
			groupText.append(entry.getValue().toDecimalString());
			groupText.append(" ");
			groupText.append(extraCode);
			groupText.append("\n");
		}

		// Append any LongCodes in this metric
		for (Long code : group.getLongCodes())
		{
			groupText.append("    Context Info: " + MetricFormatter.format(code));
			groupText.append("\n");
		}

		// Drops the trailing newline left by the last appended line.
		String substring = groupText.substring(0, groupText.length() - 1);
		return substring;
	}

	/**
	 * This method formats flag data for the metrics.
	 */
	private static String formatFlags(final MetricIntermediary group)
	{

		final EnumEntry entry = group.getEnumEntry();

		final String id = MetricFormatter.format(group.getCode32());
		// The flag word is read from getType() and tested bit by bit.
		final int bits = entry.getType();

		final int limit = entry.isDisabled() ? 16 : 32;

		// Start with the highest bit of a 16 or 32 bit field
		int checkMask = entry.isDisabled() ? 0x8000 : 0x80000000;

		final StringBuilder groupText = new StringBuilder();
		groupText.append(id);
		groupText.append(":");
		// Bit i is counted from the top. For a 16-bit field, i = 0 tests 0x8000 and i = 15 tests
		// 0x0001.
		for (int i = 0; i < limit; ++i)
		{
			final boolean value;

			value = (bits & checkMask) != 0;
			// The unsigned shift stops the 32-bit start mask 0x80000000 from filling with sign
			// bits as it moves down.
			checkMask = checkMask >>> 1;

			final String key = MdcDictionary.makeLongKey(i, group.getCode32());
			final Boolean flagValid = MdcDictionary.flagOf(key);
			// A flag is listed when it is set or when the dictionary marks its key true. A missing
			// dictionary entry counts as false, so clear bits with no entry are skipped.
			final boolean valid = flagValid != null ? flagValid.booleanValue() : false;
			if (value || valid)
			{
				groupText.append("\n    ");
				groupText.append(MdcDictionary.describe(value, key));
			}
		}
		return groupText.toString();
	}

	/**
	 * This method formats paramerters data for the metrics.
	 */
	private static String formatSimpleValue(final MetricIntermediary group)
	{
		final EnumEntry group1 = group.getEnumEntry();

		final String id = MetricFormatter.format(group.getCode32());
		final String enumeration = MetricFormatter.format(group1.getCode());

		// Produces "<metric id>: <enum code>" on a single line.
		final String groupText = id + ": " + enumeration;
		return groupText;
	}

	/**
	 * This method is used for setting device images.
	 */
	static Drawable getDeviceDrawable(long codeSeconds, Context context)
	{
		// The map is looked up with the low 16 bits only. Unmapped codes fall back to
		// R.drawable.unknown.
		Integer i = HexUtils.CODE_MAP.get((int) (codeSeconds & 0xFFFF));

		if (i == null)
		{
			i = R.drawable.unknown;
		}

		Drawable drawable = context.getResources().getDrawable(i);
		return drawable;
	}

	/**
	 * This method formats the numeric entries in metrics.
	 */
	static String formatNumericValue(final MetricIntermediary group)
	{
		final NumericEntry entry = group.getNumericEntry();
		final long offset = entry.getOffset();
		final String offsetText = entry.hasOffset() ? MetricFormatter.format(offset) : "";

		final String id = MetricFormatter.format(group.getCode32());
		final String value = entry.getValue().toDecimalString();

		// The offset unit text is empty when the entry has no offset, which leaves a trailing
		// space after the value.
		String groupText = id + ": " + value + " " + offsetText;

		// Add temperature conversion
		if (entry.getValue().isSpecialValue())
		{
			// Special values get no conversion and no long-code lines.
			return groupText;
		}
		else
		{
			// Only the equality case is used below; compare == 0 is the same as offset == 268192.
			int compare = offset < 268192 ? -1 : offset == 268192 ? 0 : 1;

			// Add Fahrenheit or Celsius conversion
			if (compare == 0 || offset == 266560)
			{
				int exponent = 0;
				int exponentMultiplier = 1;
				exponent = entry.getValue().getExponent();
				// For a negative exponent, exponentMultiplier is 10^-exponent, which scales 32
				// into mantissa units. For exponent -1 it is 10, so 32 becomes 320.
				if (exponent < 0)
				{
					for (int j = 0; j < -exponent; ++j)
					{
						exponentMultiplier = exponentMultiplier * 10;
					}
				}

				final long mantissa = entry.getValue().getMantissa();

				// Round when multiplying by 9/5 or 5/9
				long convertedMantissa;
				if (compare == 0)
				{
					// Multiplying by 9/5 and adding 32, rounded by adding 2 before dividing by 5.
					// Example: 37.5 (mantissa 375, exponent -1) gives (3375 + 2) / 5 = 675, plus
					// 320 = 995, shown as 99.5 ℉.
					convertedMantissa = ((mantissa * 9) + 2) / 5 + 32 * exponentMultiplier;
				}
				else
				{
					// The inverse conversion, rounded by adding 4 before dividing by 9. Example:
					// 99.5 (mantissa 995) gives (995 - 320) * 5 + 4 = 3379, and 3379 / 9 = 375,
					// shown as 37.5 ℃.
					convertedMantissa = ((mantissa - 32 * exponentMultiplier) * 5 + 4) / 9;
				}

				groupText = groupText + "  " +
					new MderFloat(
						exponent,
						convertedMantissa,
						MderFloat.FloatFormat.FLOAT).toDecimalString() + (compare == 0 ? " \u2109" : " \u2103");
			}

			// Add conversion between kilograms and pounds
			if (offset == 263875 || offset == 263904)
			{
				int exponent = 0;
				int exponentMultiplier = 1;
				exponent = entry.getValue().getExponent();
				if (exponent < 0)
				{
					for (int j = 0; j < -exponent; ++j)
					{
						exponentMultiplier = exponentMultiplier * 10;
					}
				}

				final long mantissa = entry.getValue().getMantissa();

				// Multiplies by 2.2 as ×22 with one more decimal place, or divides by 2.2 as ×10
				// then ÷22 with +11 for rounding. Example: 70.0 with offset 263875 gives 15400 at
				// exponent -2, shown as 154.00 lbs. 154.0 with offset 263904 gives 15411 / 22 =
				// 700, shown as 70.0 kg.
				long measurement = offset == 263875 ? mantissa * 22 : ((mantissa * 10) + 11) / 22;
				int converted = offset == 263875 ? exponent - 1 : exponent;
				groupText = groupText + "  " +
					new MderFloat(
						converted,
						measurement,
						MderFloat.FloatFormat.FLOAT).toDecimalString() + (offset == 263875 ? " lbs" : " kg");
			}
		}

		// Append any LongCodes in this metric
		for (Long code : group.getLongCodes())
		{
			groupText = groupText + "\n    " + MetricFormatter.format(code);
		}
		return groupText;
	}

	/**
	 * This method calculates and formats timestamp to be displayed on GUI.
	 */
	static String formatTimestamp(MetricIntermediary metricGroup0, MdsIntermediary mds, boolean isCorrected)
	{
		// The prefix depends on isCorrected, but an absolute metric always gets "Received at: "
		// instead.
		String text = !isCorrected ? "Reported time: " : "Corrected time: ";
		TimeStruct timestamp = ConnectionBatch.currentTime(metricGroup0, mds, isCorrected);
		if (metricGroup0.isAbsolute())
		{
			text = "Received at: ";
		}
		if (timestamp == null)
		{
			// A null time is reported with this fixed message and no prefix.
			return "Unable to obtain time stamp";
		}
		String resText = timestamp.getCalendar().getTime().toString();
		// In the Date.toString layout, the first 19 characters end with the seconds field. The
		// zero-padded milliseconds are inserted there, so "…08:07:06" becomes "…08:07:06.045"
		// before the zone and year.
		resText = text +
			(timestamp.isMillisSet() ?
			 (resText.substring(0, 19) + "." + String.format(Locale.US, "%03d", timestamp.getMillisecond()) + resText.substring(19)) :
			 resText);
		return resText;
	}
}
