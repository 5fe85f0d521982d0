/*
 * Decodes a stream of binary APDUs from a file and shows them as an indented tree of text lines.
 * execute calls readApdu until the stream ends. readApdu reads a two-byte type and a two-byte
 * length, then builds a typed object from the body. dumpObject walks that object by reflection and
 * appends LogLine entries to a shared list. Once the stream is read, each entry becomes a tree
 * node whose description is set on the adapter, in list order.
 */
package com.valravik.health.at.home;

import android.view.Gravity;

import app.asn.Tagged;
import app.asn.Pair;
import app.asn.MarkedBlock;
import app.asn.DigestWrapper;
import app.asn.Wrapper;
import app.asn.SerialAndVersion;
import d.b.c.a.mder.MderDecoder;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedList;

import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;

/**
 * The tree view, the input stream and the entry list are shared fields, so an instance decodes one
 * stream per execute call.
 */
public class ApduDecoder implements IoAction {
    /**
     * Each code is the big-endian value of an APDU's first two bytes; e.g. bytes E2 00 give
     * 0xE200, an association request. ukwn stands in when no code matches.
     */
    public enum ApduType {
        aarq(0xE200,"Association Request"),
        aare(0xE300, "Association Response"),
        rlrq(0xE400, "Association Release Request"),
        rlre(0xE500, "Association Release Response"),
        abrt(0xE600, "Association Abort"),
        prst(0xE700, "Presentation APDU"),
        roer(0x0300, "Roer Error report"),
        rorj(0x0400, "Rorj problem report"),
        greq(0x0103, "GET request"),
        grsp(0x0203, "GET response"),
        srequ(0x0104, "Unconfirmed SET request"),
        sreq(0x0105, "Confirmed SET request"),
        srsp(0x0205, "SET response"),
        ukwn(0x0000, "Unknown");
        int code;
        String description;
        ApduType(int code, String description){
            this.code = code;
            this.description = description;
        }
    }
    /**
     * One display row: indent is the tree depth handed to the tree builder, text is the row's
     * label.
     */
    public class LogLine{
        int indent=0;
        String text="";
    }
    // Container for nested enums giving the field display order of a class, matched by simple name
    private static class EnumHolder {}
    private TreeBuilder<Long> tree;
    private FileInputStream input;
    CheckableTreeAdapter display;
    /**
     * Filled by readApdu and dumpObject during execute, then turned into tree nodes in the same
     * order; recreated on each execute.
     */
    private LinkedList<LogLine> entries;
    /**
     * Indent applied to every decoded field line; readApdu sets it to 1 and dumpObject does not
     * change it while recursing.
     */
    private int depth = 0;
    /**
     * Finds a public constant of the object's class equal to value. getInt(null) reads only static
     * fields: instance fields throw, as do non-int fields, and the catch skips both. Returns the
     * first match or "Unknown".
     */
    private String nameOfInt(Object dcmObject, int value){
        for( Field member: dcmObject.getClass().getFields()){
            try{
                if (member.getInt(null) == value){
                   return member.getName();
                }
            }catch(Exception e){

                //keep trying
            }
        }
        return "Unknown";
    }
    /**
     * Same lookup as nameOfInt, but for long-valued static fields.
     */
    private String nameOfLong(Object dcmObject, long value){
        for( Field member: dcmObject.getClass().getFields()){
            try{
                if (member.getLong(null) == value){
                    return member.getName();
                }
            }catch(Exception e){

                //keep trying
            }
        }
        return "Unknown";
    }
    /**
     * Reorders fields to follow the constants of an EnumHolder enum whose simple name matches the
     * object's class, ignoring case. With no such enum the array comes back unchanged. Otherwise
     * slot k holds the field named like constant k; unmatched slots stay null, which dumpObject
     * skips, and fields missing from the enum are left out.
     */
    private Field[] orderFields(Field[] in, Object dcmObject,String name){
        Class ded = null;
        EnumHolder cls =  new EnumHolder();
        for(Class c: cls.getClass().getDeclaredClasses()){
            if(c.getSimpleName().equalsIgnoreCase(dcmObject.getClass().getSimpleName()))
                ded = c;
        }
        if(ded==null)
            return in;
        Field[] out = new Field[in.length];
        Object[] decs = ded.getEnumConstants();
        int ordx= 0;
        for(Object f: decs){
            for(Field in1: in){
                if(in1.getName().equalsIgnoreCase(f.toString())){
                    out[ordx] = in1;

                }
            }
            ordx++;
        }

        return out;
    }



    /**
     * Wraps the view's state manager in a TreeBuilder and clears it, so old nodes do not mix with
     * the next decode.
     */
    public ApduDecoder(TreeStateManager<Long> viewer, CheckableTreeAdapter treeAdapter, FileInputStream in){
        input = in;
        tree = new TreeBuilder<Long>(viewer);
        tree.clear();
        display = treeAdapter;

    }
    private int readApdu() throws IOException, IllegalAccessException, InvocationTargetException {
            // At stream end both reads return -1, so the sum is -257 and decoding stops.
            int apduId = input.read() * 256 + input.read();
            if (apduId < 0)
                return -1;
        ApduType type = null;
        for(ApduType t: ApduType.values()){
            if(t.code == apduId)
                type = t;
        }
        // Codes with no enum entry, such as 0xE800, are listed as "Unknown".
        if(type==null)
            type = ApduType.valueOf("ukwn");
            LogLine apduString = new LogLine();
            apduString.text = type.description;
            apduString.indent = 0;
            entries.add(apduString);
            // Body length, also big-endian: bytes 00 2A give 42.
            int apduLen = input.read() * 256 + input.read();
            if (apduLen < 0)
                return -1;
            LogLine apduLength = new LogLine();
            apduLength.text = "APDU Length: " + apduLen;
            apduLength.indent = 1;
            entries.add(apduLength);
            depth = 1;
            byte [] apdu = new byte[apduLen];
        input.read(apdu);
        Object value = null;


        // Only the six association and presentation codes are decoded further; the others add just
        // the type and length lines.
        switch(type.code){
            case 0xE200:
                value = new SerialAndVersion(new MderDecoder(apdu));
                break;
            case 0xE300:
                value = new Pair(new MderDecoder(apdu));
                break;
            case 0xE400:
                value = new DigestWrapper(new MderDecoder(apdu));
                break;
            case 0xE500:
                value = new Wrapper(new MderDecoder(apdu));
                break;
            case 0xE600:
                value = new Tagged(new MderDecoder(apdu));
                break;
            case 0xE700:
                value = new MarkedBlock(new MderDecoder(apdu));
                break;

        }
        // Passes an empty name, so dumpObject adds no line for the top object and starts with its
        // fields.
        if (value != null)
            dumpObject(value,"");
        return 0;
    }
    /**
     * Appends one line per object, made from its leaf fields, then recurses. Leaves are "bits"
     * (flag names), a primitive "value" (a constant name or a number) and "string" (hex bytes). It
     * then recurses into every other public non-static field, and into each element from an
     * iterator method.
     */
    private void dumpObject(Object dcmObject , String fieldName) throws IllegalAccessException, InvocationTargetException {
        LogLine out = new LogLine();
        out.text = fieldName + ": ";
        boolean process = false;
        Field fArr[] = dcmObject.getClass().getFields();
        fArr = orderFields(fArr,dcmObject,fieldName);
        for (Field member: fArr
                ) {

            if(member!=null) {
                if (member.getName().equals("bits")) {
                    int value = (int) member.get(dcmObject);
                    if (value != 0) {
                        // Scans from the top bit down, so i=0 tests 1<<31. For bits 0x80000001
                        // with no matching constants, the text reads "BIT0 BIT31 ".
                        for (int i = 0; i < 32; i++) {
                            int bit = 1 << (31 - i);
                            if ((bit & value) != 0) {
                                String found = nameOfInt(dcmObject, bit);
                                if (found.equals("Unknown")) {
                                    out.text = out.text + "BIT" + i + " ";
                                } else {
                                    out.text = out.text + found + " ";
                                }
                            }
                        }
                    }else{
                        out.text = out.text +"0";
                    }
                    process = true;
                } else if (member.getName().equals("value") && member.getType().isPrimitive()) {
                    // Date and time parts are printed in hex: a value of 0x20 shows as "20", not
                    // 32.
                    if (fieldName.equals("century") || fieldName.equals("year") || fieldName.equals("month") ||
                            fieldName.equals("day") || fieldName.equals("hour") || fieldName.equals("minute") ||
                            fieldName.equals("second")|| fieldName.equals("sec_fractions")) {

                        out.text += Integer.toHexString((int) member.get(dcmObject));

                    } else {


                        String found;
                        long value;
                        try {
                            // A long field's value is a Long, and the cast to Integer throws
                            // ClassCastException, so the catch reads it as a long instead.
                            value = (int) member.get(dcmObject);
                            found = nameOfInt(dcmObject, (int) value);
                        }catch(Exception e){ //not an int value, should be a long
                            value = (long) member.get(dcmObject);
                            found = nameOfLong(dcmObject, value);
                        }
                        if (!found.equals("Unknown")) {
                            out.text += found;
                        } else {
                            out.text = out.text + "" + value;
                        }
                    }
                    process = true;
                } else if (member.getName().equals("string")) {
                    out.text += toHex((byte[]) member.get(dcmObject),0);
                    process = true;
                }
            }
        }

        // Raw byte arrays reach here as field values; their text replaces the label with
        // comma-separated hex, e.g. "id: 0A, FF".
        if(dcmObject.getClass().isArray()){
            byte[] aa = (byte[]) dcmObject;
            out.text = fieldName+ ": "+ toHex(aa,1);
            process = true;
        }
        out.indent = depth;
        // A line is added only when the object has a name and a leaf value was found; pure
        // containers add no line of their own.
        if(!fieldName.isEmpty()&&process)
            entries.add(out);
        for (Field member: dcmObject.getClass().getFields()
                ) {
            // Leaf fields were already printed above, and static fields are constants, so only
            // nested fields are walked.
            if(!Modifier.isStatic(member.getModifiers())&& !(member.getName().equals("value")&&member.getType().isPrimitive())&&!member.getName().equals("bits")&& !member.getName().equals("string")) {
                Object value = member.get(dcmObject);
                dumpObject(value,member.getName());
            }
        }
        Method[] allMethods = dcmObject.getClass().getMethods();
        for (Method method : allMethods) {
            // Iterable contents are listed under each element's class simple name, as elements
            // have no field name.
            if(method.getName().equals("iterator")){
                Iterator iterat = (Iterator) method.invoke(dcmObject,null);
                while(iterat.hasNext()){
                    Object next = iterat.next();
                    dumpObject(next,next.getClass().getSimpleName());
                }
            }
        }
    }
    @Override
    public void execute() {
        entries = new LinkedList<ApduDecoder.LogLine>();
        tree.clear();
        try {
            while(readApdu()==0);

            input.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch(IllegalArgumentException a){
            a.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Node ids are list positions, so description i matches the node added with id i.
        for(int i=0; i< entries.size(); i++){
            tree.sequentiallyAddNextNode((long) i,entries.get(i).indent);
            display.setDescription(i,entries.get(i).text);
        }
        display.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    }
    /**
     * Format 0 joins bytes with no separator and format 1 with ", ": bytes 0A FF give "0AFF" or
     * "0A, FF". Values 0 to 15 get a leading zero; negative bytes are masked to 0x80 to 0xFF,
     * which already have two digits.
     */
    public String toHex(byte[]value, int format){
        String out = "";
        for(int i=0; i< value.length;i++){
            if(i!=0) {
                switch (format) {
                    case 0:
                        break;
                    case 1:
                        out += ", ";
                        break;
                }
            }
            if(value[i]<0x10&&value[i]>=0)
                out+="0";
            out+=Integer.toHexString(((int) value[i])&0xFF);

        }
        out = out.toUpperCase();
        return out;
    }


}
