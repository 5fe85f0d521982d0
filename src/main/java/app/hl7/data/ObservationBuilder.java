/*
 * Turns a device record (MdsIntermediary) into an ordered list of OBX segments for an HL7
 * observation report. The constructor first inspects the record's metrics and may switch reporting
 * on in the record itself. buildFull or buildBasic then runs the add steps, and each step appends
 * to the one shared segments list in a fixed order, starting with the device identity. Codes come
 * from ObservationFormatter, and the auth step also parses a raw byte block. The list is never
 * cleared, so each instance should be built only once.
 */
package app.hl7.data;

import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.SpecializationStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ObservationBuilder {
    /**
     * Shared output of every step, filled in call order and returned by both build methods; a
     * second build on the same instance appends to the first result.
     */
    private final ArrayList<ObxSegment> segments = new ArrayList<>();
    private final MdsIntermediary source;

    /**
     * Calls setReportingEnabled on the caller's record when a metric that is neither backward nor
     * forward uses a base offset and no duration is set, or when a backward or forward metric
     * finds no current time. addStatusEntries later reads this through isReportingEnabled.
     */
    ObservationBuilder(MdsIntermediary source) {
        for (MetricIntermediary value : source.getMetrics()) {
            if (!(value.isBackward() || value.isForward())) {
                if (value.usesBaseOffset() && !source.isDurationSet()) {
                    source.setReportingEnabled();
                }
            } else {
                if (source.getCurrentTime() == null) {
                    source.setReportingEnabled();
                }
            }
        }
        this.source = source;
    }

    /**
     * Adds up to three entries, each stamped with the base time. If the record is both
     * time-relative and synchronised, the relative branch wins and uses code 2439 with the
     * ISO-normalised current time.
     */
    private void addStatusEntries() {
        if (source.isTimeRelative() || source.isTimeSynchronised()) {
            ObxSegment segment = new ObxSegment(false, false, ValueType.DTM);
            String time;
            if (source.isTimeRelative()) {
                segment.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2439));
                time = source.getCurrentTime().getNormalizedIso();
            } else {
                segment.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2689));
                time = source.getCurrentTime().getNormalized();
            }
            segment.setValue(time);
            segment.setDateTime(source.getBaseTime().getNormalized());
            segments.add(segment);
        }
        // Marks the time as invalid: the value is cleared, INV is appended and the result status
        // is X. The code choice here keys on isTimeSynchronised, so a record that is both relative
        // and synchronised gets 2689 here but 2439 in the entry above.
        if (source.isReportingEnabled()) {
            ObxSegment segment = new ObxSegment(false, false, ValueType.DTM);
            if (!source.isTimeSynchronised()) segment.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2439));
            else segment.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2689));
            segment.setValue("");
            segment.appendValue("INV");
            segment.setResultStatus("X");
            segment.setDateTime(source.getBaseTime().getNormalized());
            segments.add(segment);
        }
        // Sub-ID (4, 2195) is shared with the tick, periodic and timeout entries below.
        if (source.isDurationSet()) {
            ObxSegment segment = new ObxSegment(false, false, ValueType.NM);
            segment.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2536));
            segment.setValue(ObservationFormatter.formatNumber(source.getDuration()));
            segment.setSubId(ObservationFormatter.encodeCodeSystem(4, 2195));
            segment.setDateTime(source.getBaseTime().getNormalized());
            segments.add(segment);
        }
    }


    /**
     * Appends the clock description: an optional capability bit list, a time-state entry that is
     * always added, then optional tick, periodic, timeout and scale entries in that order.
     */
    private void addCapabilityEntries() {
       if (source.isTimeCapabilitiesSet()) {
           ObxSegment segment = new ObxSegment(false, false, ValueType.CWE);
           segment.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2683));
           // Keys 0 to 15 label the numbers handed to describeBitFlags with getTimeCapabilities;
           // each label embeds its own key, e.g. key 4 gives mds-time-capab-sync-abs-time(4).
           HashMap<Integer, String> codes = new HashMap<>();
           final int RTC = 0;
           codes.put(RTC, "mds-time-capab-real-time-clock(" + RTC + ")");
           final int clockIsSettable = 1;
           codes.put(clockIsSettable, "mds-time-capab-set-clock(" + clockIsSettable + ")");
           final int relTime = 2;
           codes.put(relTime, "mds-time-capab-relative-time(" + relTime + ")");
           final int hiResRelTime = 3;
           codes.put(hiResRelTime, "mds-time-capab-high-res-relative-time(" + hiResRelTime + ")");
           final int syncAbsTime = 4;
           codes.put(syncAbsTime, "mds-time-capab-sync-abs-time(" + syncAbsTime + ")");
           final int syncRelTime = 5;
           codes.put(syncRelTime, "mds-time-capab-sync-rel-time(" + syncRelTime + ")");
           final int syncHiResRelTime = 6;
           codes.put(syncHiResRelTime, "mds-time-capab-sync-hi-res-relative-time(" +
                   syncHiResRelTime + ")");
           final int timeStampTime = 7;
           codes.put(timeStampTime, "mds-time-capab-bo-time(" + timeStampTime + ")");
           final int absTime = 8;
           codes.put(absTime, "mds-time-state-abs-time-synced(" + absTime + ")");
           final int relTimeStamp = 9;
           codes.put(relTimeStamp, "mds-time-state-rel-time-synced(" + relTimeStamp + ")");
           final int hiResRelTimeStamp = 10;
           codes.put(hiResRelTimeStamp, "mds-time-state-hi-res-relative-time-synced(" +
                   hiResRelTimeStamp + ")");
           final int managerConfig = 11;
           codes.put(managerConfig, "mds-time-mgr-set-time(" + managerConfig + ")");

           final int offsetSync = 12;
           codes.put(offsetSync,  "mds-time-capab-sync-bo-time(" + offsetSync + ")");
           final int timeStampSynced = 13;
           codes.put(timeStampSynced, "mds-time-state-bo-time-synced(" + timeStampSynced + ")");
           final int timeStampSystemUTC = 14;
           codes.put(timeStampSystemUTC, "mds-time-state-bo-time-UTC-aligned(" +
                   timeStampSystemUTC + ")");
           final int dstRulesEnabled = 15;
           codes.put(dstRulesEnabled, "mds-time-dst-rules-enabled(" + dstRulesEnabled + ")");
           segment.setValue(ObservationFormatter.describeBitFlags(source.getTimeCapabilities(), false, codes));
           segments.add(segment);
       }
        // The mask tests bits 2, 5, 6 and 7 (0xE4). E.g. capabilities 3 give 3 & 0xE4 = 0 and the
        // fixed code (8, 7936), which is 0x1F00, the same as timeStateCode's fallback.
        // Capabilities 4 give a nonzero result, so timeStateCode is used.
        String state =
                ((source.getTimeCapabilities() & 0b11100100) == 0) ?
                        ObservationFormatter.encodeCodeSystem(8, 7936) :
                timeStateCode();
       // Added even when isTimeCapabilitiesSet is false; the mask test above then reads whatever
       // getTimeCapabilities returns.
       ObxSegment segment = new ObxSegment(false, false, ValueType.CWE);
       segment.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2684));
       segment.setValue(state);
       segments.add(segment);
       // The tick interval is written with String.valueOf, while the periodic interval and session
       // timeout go through formatNumber.
       if (source.isTickIntervalSet()) {
           ObxSegment duration = new ObxSegment(false, false, ValueType.NM);
           duration.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2685));
           duration.setValue(String.valueOf(source.getTickInterval()));
           duration.setSubId(ObservationFormatter.encodeCodeSystem(4, 2195));
           segments.add(duration);
       }
       if (source.isPeriodicIntervalSet()) {
           ObxSegment interval = new ObxSegment(false, false, ValueType.NM);
           if (!source.isTimeSynchronised()) interval.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2686));
           else interval.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2703));
           interval.setValue(ObservationFormatter.formatNumber(source.getPeriodicInterval()));
           interval.setSubId(ObservationFormatter.encodeCodeSystem(4, 2195));
           segments.add(interval);
       }

        if (source.isSessionTimeoutSet()) {
            ObxSegment period = new ObxSegment(false, false, ValueType.NM);
            period.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2688));
            period.setValue(ObservationFormatter.formatNumber(source.getSessionTimeout()));
            period.setSubId(ObservationFormatter.encodeCodeSystem(4, 2195));
            segments.add(period);
        }
        // Skipped when the scale is absent, is a special value or has a negative mantissa.
        if (source.getScale() != null && !source.getScale().isSpecialValue() && source.getScale().getMantissa() >= 0) {
            ObxSegment scale = new ObxSegment(false, false, ValueType.NM);
            scale.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2693));
            scale.setValue(source.getScale().toDecimalString());
            scale.setSubId(ObservationFormatter.encodeCodeSystem(4, 6848));
            segments.add(scale);
        }
    }

    /**
     * Adds one ST entry under the given observation id, only for a non-null, non-empty value,
     * which is passed through escape. When asset is non-null, an alternate code is built from it
     * and the system id through CodedValue.format.
     */
    private void addProductIdEntry(String cellValue, String describedBy, Integer asset) {
       if (cellValue != null && !cellValue.isEmpty()) {
           ObxSegment segment = new ObxSegment(false, false, ValueType.ST);
           segment.setValue(ObxSegment.escape(cellValue));
           segment.setObservationId(describedBy);
           if (asset != null) segment.setAltCode(new CodedValue(asset.toString(), "PrivateOID",
                   source.getSystemId(), "EUI-64").format());
           segments.add(segment);
       }
    }
    private void addProductSpecEntries() {
        // Each call pairs one source getter with a fixed MDC product id; entries appear in this
        // call order.
        addProductIdEntry(source.getHardwareVersion(),
                "531972^MDC_ID_PROD_SPEC_SERIAL^MDC",
                null);
        addProductIdEntry(source.getModelName(),
                "531974^MDC_ID_PROD_SPEC_HW^MDC",
                null);
        addProductIdEntry(source.getDeviceDescription(),
                "531975^MDC_ID_PROD_SPEC_SW^MDC",
                null);
        addProductIdEntry(source.getLocation(),
                "531976^MDC_ID_PROD_SPEC_FW^MDC",
                null);
        addProductIdEntry(source.getProductCode(),
                "531977^MDC_ID_PROD_SPEC_PROTOCOL_REV^MDC",
                null);
        addProductIdEntry(source.getDescription(),
                "531978^MDC_ID_PROD_SPEC_GMDN^MDC",
                null);
        addProductIdEntry(source.getManufacturer(),
                "531973^MDC_ID_PROD_SPEC_PART^MDC",
                null);
        addProductIdEntry(source.getFirmwareVersion(),
                "531971^MDC_ID_PROD_SPEC_UNSPECIFIED^MDC",
                null);

    }


    /**
     * Parses a big-endian block. A 2-byte domain count and a 2-byte payload length come first, and
     * the length must equal the bytes after this 4-byte header. Each domain then has a 1-byte body
     * id, a 1-byte element kind, a 2-byte value length and that many value bytes. Every bounds
     * failure returns early and keeps the segments already added.
     */
    private void addAuthBodyEntries(byte[] auth) {
        if (auth == null || auth.length < 4) return;
        // The & 0xFF mask turns a signed byte into 0..255 before shifting; without it, 0x80 would
        // read as -128.
        int domains = ((auth[0] & 0xFF) << 8) + (auth[1] & 0xFF);
        int bytes = auth.length - 4;
        // the declared payload length must match the actual remaining bytes
        if (bytes != ((auth[2] & 0xFF) << 8 ) + (auth[3] & 0xFF)) return;
        // auth_index always points just past the last consumed byte.
        int auth_index = 4;
        // E.g. bytes 0,1,0,6,2,2,0,2,0x80,0 declare one domain and 6 payload bytes. Its header
        // gives body 2, kind 2 and length 2; auth_index moves from 4 to 8 to 10, and the value
        // 0x8000 yields 1^unregulated(0).
        for (int i = 0; i < domains; i++) {
            // Steps over the 4-byte domain header first and reads it backwards. Processing stops
            // unless at least one byte follows the header, so a final domain with an empty value
            // is not emitted.
            auth_index += 4;
            if (auth_index >= auth.length) return;
            int body = auth[auth_index - 4] & 0xFF;
            int elements = auth[auth_index - 3] & 0xFF;
            int v_len = ((auth[auth_index - 2] & 0xFF) << 8 ) + (auth[auth_index - 1] & 0xFF);
            ObxSegment segment = new ObxSegment(false, false, ValueType.CWE);
            segment.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2682));
            // Unlisted body ids still get an entry labelled with the raw number, e.g. 7 gives
            // 7^unknown value.
            final String label = switch (body) {
                    case 0 -> "0^auth-body-empty";
                    case 1 -> "1^auth-body-ieee-11073";
                    case 2 -> "2^auth-body-continua";
                    case 254 -> "254^auth-body-experiemental";
                    case 255 -> "255^auth-body-reserved";
                    default -> body + "^unknown value";
            };
            segment.setValue(label);
            segments.add(segment);
            // Only body 2 has a parsed value; other bodies skip v_len bytes, and any overrun stops
            // the loop at the bounds test of the next iteration.
            if (body != 2) {
                auth_index += v_len;
            } else {
                auth_index += v_len;
                // The value bytes lie between auth_index - v_len and auth_index. The body label is
                // already added even if this check fails.
                if (auth_index > auth.length) return;
                // Kind 1 has a 6-byte head (two version bytes, a 2-byte count and a 2-byte length)
                // followed by count 2-byte values. E.g. value bytes 1,2,0,2,0,4,0,5,0,7 give
                // version 1.2, count 2, length 4 and the list 5~7.
                if (elements == 1) {
                    if (v_len < 6) return;
                    final String firmwareVersion = (auth[auth_index - v_len] & 0xFF) + "." + (auth[auth_index - v_len + 1] & 0xFF);
                    ObxSegment segment1 = new ObxSegment(false, true, ValueType.ST);
                    segment1.setObservationId(ObservationFormatter.encodeCodeSystem(8, 8064));
                    segment1.setValue(firmwareVersion);
                    segments.add(segment1);

                    int subbodies = ((auth[auth_index - v_len + 2] & 0xFF) << 8 ) + (auth[auth_index - v_len + 3] & 0xFF);
                    int sbl_bytes = ((auth[auth_index - v_len + 4] & 0xFF) << 8 ) + (auth[auth_index - v_len + 5] & 0xFF);
                    // The declared length may not exceed two bytes per entry, and all entries must
                    // fit in v_len. The version entry stays even when either check fails.
                    if (sbl_bytes > 2 * subbodies) return;
                    if (6 + 2 * subbodies > v_len) return;

                    ObxSegment segment2 = new ObxSegment(false, true,ValueType.NM);
                    StringBuilder str_bld = new StringBuilder();
                    for (int j = 0; j < subbodies; j++) {
                        str_bld.append(((auth[auth_index - v_len + 6 + 2 * j] & 0xFF) << 8 ) + (auth[auth_index - v_len + 7 + 2 * j] & 0xFF));
                        str_bld.append("~");
                    }
                    // Drops the trailing ~; a count of zero gives an empty value.
                    String listBody = str_bld.length() > 0 ? str_bld.substring(0, str_bld.length() - 1) : "";
                    segment2.setValue(listBody);
                    segment2.setObservationId(ObservationFormatter.encodeCodeSystem(8, 8065));
                    segments.add(segment2);
                } else if (elements == 2) {
                    // Kind 2 reads a 2-byte flag word. Only the exact value 0x8000 gives the first
                    // label; any other word, including 0x8001, gives the regulated text.
                    if (v_len < 2) return;
                    ObxSegment segment3 = new ObxSegment(false, true, ValueType.CWE);
                    int flags = ((auth[auth_index - v_len] & 0xFF) << 8 ) + (auth[auth_index - v_len + 1] & 0xFF);
                    segment3.setObservationId(ObservationFormatter.encodeCodeSystem(8, 8066));
                    String flagCat;
                    if (flags == 0x8000) {
                        flagCat = "1^unregulated(0)";
                    } else {
                        flagCat = "0^unregulated(0)^^^This device is regulated";
                    }
                    segment3.setValue(flagCat);
                    segments.add(segment3);
                }

            }


        }

    }

    private void addModelEntries() {
        addProductIdEntry(source.getDeviceName(), "531970^MDC_ID_MODEL_MANUFACTURER^MDC", null);
        addProductIdEntry(source.getSerialNumber(), "531969^MDC_ID_MODEL_NUMBER^MDC", null);
    }


    /**
     * Adds the identity entry (status X, no value type) and, when there are several
     * specializations, a list entry. Both go onto the shared list, which is also returned.
     */
    private List<ObxSegment> buildDeviceIdentity() {
            ObxSegment segment = new ObxSegment(false, false, ValueType.None);
            segment.setResultStatus("X");
            String id = "";
            // The alternate code joins the EUI-64 form of the system id and the EUI-48 form of a
            // non-empty Bluetooth address, with ~ only when both exist. With neither, no alternate
            // code is set.
            if (!source.getSystemId().isEmpty()) {
                id = segment.formatEui64(source.getSystemId());
            }
            if (source.getBluetoothAddress() != null) {
                if (!source.getBluetoothAddress().isEmpty()) {
                    id += (!id.isEmpty() ? "~" : "") +
                            segment.formatEui48(source.getBluetoothAddress());
                }
            }
            if (!id.isEmpty()) segment.setAltCode(id);
            ObxSegment segment2 = null;
            // One specialization supplies the observation id itself. Several get a fixed profile
            // id, and each code is listed in segment2. With none, the observation id stays unset.
            if (source.getSpecializations().size() == 1) {
                segment.setObservationId(ObservationFormatter.encodeMdc(source.getSpecializations().get(0).getSeconds()));
            } else if (source.getSpecializations().size() > 1) {
                segment.setObservationId("528384^MDC_DEV_SPEC_PROFILE_HYDRA^MDC");
                segment2 = new ObxSegment(false, false, ValueType.CWE);
                segment2.setObservationId("68186^MDC_ATTR_SYS_TYPE_SPEC_LIST^MDC");
                StringBuilder str_bld = new StringBuilder();
                for (SpecializationStruct specialization : source.getSpecializations()) {
                    str_bld.append(ObservationFormatter.encodeMdc(specialization.getSeconds()));
                    str_bld.append("~");
                }
                String specList = str_bld.toString();
                // Removes the trailing ~; this branch has at least two entries, so the string is
                // never empty here.
                specList = specList.substring(0, specList.length() - 1);
                segment2.setValue(specList);
            }
            segments.add(segment);
            if (segment2 != null) segments.add(segment2);
            return segments;
    }

    /**
     * Uses only the low 16 bits of the nomenclature code. 0x1F01 to 0x1F0B pass through and any
     * other value falls back to 0x1F00; e.g. 0x00041F05 gives 0x1F05 and 0x1F20 gives 0x1F00.
     */
    private String timeStateCode() {
        int state = switch ((int) (source.getNomenclatureCode() & 0xFFFF)) {
            case 0x1F01 -> 0x1F01;
            case 0x1F02 -> 0x1F02;
            case 0x1F03 -> 0x1F03;
            case 0x1F04 -> 0x1F04;
            case 0x1F05 -> 0x1F05;
            case 0x1F06 -> 0x1F06;
            case 0x1F07 -> 0x1F07;
            case 0x1F08 -> 0x1F08;
            case 0x1F09 -> 0x1F09;
            case 0x1F0A -> 0x1F0A;
            case 0x1F0B -> 0x1F0B;
            default -> 0x1F00;
        };
        return ObservationFormatter.encodeCodeSystem(8, state);
    }

    /**
     * Adds up to three entries: a percentage and a reference value, both stamped with the base
     * time, then a bit list for the sequence number.
     */
    private void addPowerEntries() {
        if (source.isPercentageSet()) {
            ObxSegment percent = new ObxSegment(false, false, ValueType.NM);
            percent.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2460));
            percent.setValue(String.valueOf(source.getPercentage()));
            percent.setSubId(ObservationFormatter.encodeCodeSystem(4, 544));
            percent.setDateTime(source.getBaseTime().getNormalized());
            segments.add(percent);
        }
        if (source.isReferenceSet()) {
            ObxSegment value = new ObxSegment(false, false, ValueType.NM);
            value.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2440));
            value.setValue(source.getReferenceScale().toDecimalString());
            // The unit sub-ID comes from encodeMdc of the reference units, unlike the fixed unit
            // codes used elsewhere.
            value.setSubId(ObservationFormatter.encodeMdc(source.getReferenceUnits()));
            value.setDateTime(source.getBaseTime().getNormalized());
            segments.add(value);
        }
        if (source.isSequenceNumberSet()) {
            // A sequence number of zero adds nothing even when it is set; the map labels keys 0,
            // 1, 8, 9 and 10 for describeBitFlags.
            if (source.getSequenceNumber() != 0) {
                ObxSegment segment = new ObxSegment(false, false, ValueType.CWE);
                segment.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2389));
                HashMap<Integer, String> codes = new HashMap<>();
                codes.put(0, "onMains(0)");
                codes.put(1, "onBattery(1)");
                codes.put(8, "chargingFull(8)");
                codes.put(9, "chargingTrickle(9)");
                codes.put(10, "chargingOff(10)");
                segment.setValue(ObservationFormatter.describeBitFlags(source.getSequenceNumber(), false, codes));
                segments.add(segment);
            }
        }

    }

    /**
     * Runs every step in a fixed order, identity first and status last. The auth block is parsed
     * only for a non-null payload. The list returned by buildDeviceIdentity is the same segments
     * field, so ignoring it loses nothing.
     */
    List<ObxSegment> buildFull() {
        buildDeviceIdentity();
        addModelEntries();
        addProductSpecEntries();
        if (source.getPayload() != null) addAuthBodyEntries(source.getPayload());
        addPowerEntries();
        addCapabilityEntries();
        addStatusEntries();
        return segments;
    }
    /**
     * Reduced variant with only the identity and status entries, in that order.
     */
    List<ObxSegment> buildBasic() {
        buildDeviceIdentity();
        addStatusEntries();
        return segments;
    }


}
