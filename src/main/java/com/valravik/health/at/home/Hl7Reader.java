/*
 * Parses HL7 v2 text from a reader into a two-level tree and a matching set of node labels. Each
 * line becomes a level-0 node labelled with its segment name, and each non-empty field becomes a
 * level-1 child labelled like "pid-3: value". Node ids come from one counter shared across all
 * lines, so they run 0, 1, 2 in reading order, and the sink's descriptions are keyed by the same
 * ids. OBX segments also get a type and a prefix of MDS, AHD or Metric. The reader is closed when
 * parsing ends or fails.
 */
package com.valravik.health.at.home;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;

import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;

public class Hl7Reader implements IoAction {
    private static final String TAG = Hl7Reader.class.getName();
    private final TreeBuilder<Long> tree;
    private BufferedReader reader;

    private CheckableTreeAdapter sink;

    public Hl7Reader(TreeStateManager<Long> manager,CheckableTreeAdapter sink, BufferedReader reader) {
        this.sink = sink;
        this.reader = reader;
        // The builder is cleared so the nodes added by execute are the only ones in the tree.
        tree = new TreeBuilder<>(manager);
        tree.clear();
    }

    // Codes for which an OBX segment is labelled as an MDS entry.
    private boolean isKnownCode(String code) {
        // Only the part before the first '^' is used. Integer.decode accepts "0x" hex, plain
        // decimal, or a leading-zero octal value. An empty or non-numeric code is treated as
        // unknown.
        String[] fields = code.split("\\^", -1);

        int value;
        try {
            value  = Integer.decode(fields[0]);
        } catch (NumberFormatException e) {
            return false;
        }
        // Only the low 16 bits are tested against these two ranges; e.g. 0x00021070 masks to
        // 0x1070, inside the second range, so it counts as known.
        int lower = value & 0x0000ffff;

        if ((lower >= 0x00001000 && lower <= 0x00001048) ||
            (lower >= 0x00001068 && lower <= 0x00001082)) {
            return true;
        }

        // From here on the full value is compared, so the upper bits matter.
        if (value >= 0x00081e01 && value <= 0x00081e0a) {
            return true;
        }

        switch (value) {
            case 0x00010955:
            case 0x0001098f:
            case 0x0001099c:
            case 0x000109e8:
            case 0x00010a5a:
            case 0x00010a85:
                return true;
        }

        switch (value) {
            case 0x00010987:
            case 0x00010988:
                return true;
        }

        switch (value) {
            case 0x00010a7a:
            case 0x00010a7b:
            case 0x00010a7c:
            case 0x00010a7d:
            case 0x00010a7e:
            case 0x00010a7f:
            case 0x00010a80:
            case 0x00010a81:
            case 0x00010a82:
                return true;
        }

        switch (value) {
            case 0x00081f80:
            case 0x00081f81:
            case 0x00081f82:
                return true;
        }

        return false;
    }
    
    @Override
    public void execute() throws IOException {
        String delimiter = "\\|";
        try {
        String line = reader.readLine();
        long index = -1;
        while (line != null) {
            String description;
            Log.i(TAG, line);
            if (line.startsWith("MSH")) {
                // In an MSH line the character right after "MSH" is the field separator. It
                // replaces the '|' that follows the backslash, so the regex stays escaped and
                // later lines split on the new character too.
                char[] d = new char[1];
                line.getChars(3, 4, d, 0);
                delimiter = delimiter.replace(delimiter.charAt(1), d[0]);
            }
            String[] fields = line.split(delimiter,-1);
                    // Use negative limit to suppress eliding trailing empty strings.
            tree.sequentiallyAddNextNode(++index,0);
            description = fields[0];
            if (fields[0].contains("OBX")) {
                // Component 2 of OBX-3 gives the type, with any "MDC_" removed; e.g.
                // "123^MDC_FOO^X" yields "Type: FOO", and a missing or empty component yields
                // "unknown type".
                String[] type_name_sub = fields[3].split("\\^");
                String cleaned;
                if (type_name_sub.length > 1 && !type_name_sub[1].isEmpty()) {
                    cleaned = type_name_sub[1].replace("MDC_","");
                    description = description + " Type: " + cleaned;
                } else  {
                    description = description + " unknown type";
                }

                // A sub-ID in fields[4] starting with "0" always gives AHD. Otherwise a known code
                // keeps MDS and anything else becomes Metric, prepended as in "Metric-OBX Type:
                // FOO".
                String codeSystem = "MDS-";
                if (fields[4].startsWith("0")) {
                    codeSystem = "AHD-";
                } else if (isKnownCode(fields[3])) {
                } else {
                    codeSystem = "Metric-";
                }
                description =  codeSystem + description;
            }

            sink.setDescription(index,description);
            String parent = fields[0].toLowerCase() + "-";
            for (int a = 1; a < fields.length; a++) {
                // Empty fields get no node, but later fields keep their true position number,
                // because labels use a rather than the node count.
                if (!fields[a].isEmpty()) {
                    index++;
                    int segmentIndex = a;
                    // For MSH the split index is one below the HL7 field number, because MSH-1 is
                    // the separator itself; so fields[1] is labelled msh-2.
                    if (fields[0].contains("MSH")) {
                        segmentIndex++;
                    }
                    description = parent + segmentIndex + ":" + " " + fields[a];
                    tree.sequentiallyAddNextNode(index,1);
                    sink.setDescription(index,description);
                }
            }
            line = reader.readLine();
        }
        sink.setGravity(8388629);
        } finally {
            reader.close();
        }
    }
    
}
