package com.selsario.vcp.util;

import com.selsario.vcp.exception.VCPException;

import java.util.ArrayList;

/**
 * Utility class to parse, compare and print version numbers from strings.<br/>
 * <br/>
 * Structure of numbers should be a string of integers with arbitrary length<br/>
 * and an arbitrary number of dots separating them. Minus signs are substituted by dots.<br/>
 * <br/>
 * For example: the build string "1.0.7612-0" is understood as 1.0.7612.0<br/>
 * where "." separates the portions of the version number.<br/>
 * <br/>
 * Portions are compared in order; if all common portions are equal,<br/>
 * the shorter version is the lower one.<br/>
 * <br/>
 * Examples of comparisons:<br/>
 * 1.3 < 1.3.0<br/>
 * 1.3 < 1.3.4 < 1.3.4.0<br/>
 * 1.3 < 1.4 < 2.3<br/>
 * 1.3.5 > 1.3.4.65823 > 1.3.4<br/>
 */
public class VcpVersion {
    
    /**
     * Defines a version number made of an ordered list of numbers<br/>
     * where each element of the list was separated by a dot "."<br/>
     */
    private ArrayList<Integer> version;
    
    /**
     * Creates a new version object by parsing a string of the form 1.3.4567<br/>
     * into the internal representation.
     * @param text the version number like 1.3.45456.0
     */
    public VcpVersion(String text) {
        try {
            if (StringUtils.isNullOrEmpty(text))
                throw new VCPException("Invalid empty version string detected");
            // The text length is an upper bound on the number of portions, so the list never
            // grows.
            version = new ArrayList<>(text.length());
            
            // Minus signs act as separators, so a leading or doubled sign leaves an empty portion,
            // e.g. "-1" becomes ".1".
            String versionStr = text.replace('-', '.');
            // split drops trailing empty strings: "1.2." parses as 1.2, and a string of only dots
            // gives no portions at all.
            String[] octets = versionStr.split("\\.");
            
            for (String octet : octets) {
                // An empty or non-numeric portion, or one above Integer.MAX_VALUE, throws here and
                // is wrapped below.
                version.add(Integer.parseInt(octet));
            }   
        } catch (VCPException exVcp) {
            // Rethrow as is, so the empty-string error is not wrapped a second time.
            throw exVcp;
        } catch (Exception ex) {
            throw new VCPException("Failed to parse version string", ex);
        }     
    }

    /**
     * Gets the length of a not-empty version number<br/>
     * that is the number of portions it consists of.<br/>
     * For example the length of 1.3 is 2.
     * @return the length of a not-empty version number
     */
    private int getLength() {
        return version.size();
    }

    /**
     * Gets the ith portion of the actual version number.
     * @param index zero-based index of the portion
     * @return i-th portion of the version number
     */
    private int getNumber(int index) {
        return version.get(index);
    }
    
    /**
     * Compares this version number with another one.<br/>
     * The common portions are compared in order; if they are all equal,<br/>
     * the shorter version is the lower one.<br/><br/>
     * Example: 1.4 < 1.4.0 < 1.4.25 < 1.6<br/><br/>
     * @param value another version for comparison
     * @return 0 if both versions are equal, -1 if this version is lower, 1 if it is higher.
     */
    public int compareTo(VcpVersion value) {
        int versionLength1 = getLength();
        int versionLength2 = value.getLength();

        // With equal lengths every portion is compared and the lengths never decide.
        if (versionLength2 == versionLength1)
            return compare(value, versionLength2);

        int minLen = (versionLength1 <= versionLength2) ? versionLength1 : versionLength2;
        // Compare only the shared prefix. If it is equal, the shorter version is lower: 1.3
        // against 1.3.0 gives -1.
        int compare = compare(value, minLen);
        
        if (compare == 0) {
            if (versionLength1 < versionLength2)
                return -1;
        
            return 1;
        }

        return compare;
    }
    
    private int compare(VcpVersion otherVersion, int compareVersionLength) {
        int length = getLength();
        int otherVersionLength = otherVersion.getLength();

        // compareTo always passes the smaller length, so this guard only fires on a direct call
        // with a larger count.
        if ((compareVersionLength > length) 
                || (compareVersionLength > otherVersionLength)) {
            throw new VCPException("Illegal comparison of versions");
        }

        for (int i = 0; i < compareVersionLength; i++) {
            Integer versionPart = getNumber(i);
            
            // Unboxed integer comparison, so 10 sorts above 9 rather than as text.
            if (versionPart < otherVersion.getNumber(i))
                return -1;

            if (versionPart > otherVersion.getNumber(i))
                return 1;
        }

        return 0;
    }

    /**
     * Convenience method to compare this version with another simply for equality.
     * @param value another version number
     * @return true if compareTo returns 0, false otherwise 
     */
    public boolean equals(VcpVersion value) {
        return compareTo(value) == 0;
    }

    /**
     * Converts the version number into a string usable as part of a file name.<br/>
     * For example version number 1.2.3235 is converted to _1_2_3235.
     * @return version number with each portion prefixed by an underscore
     */
    public String toFileString() {
        final StringBuilder text = new StringBuilder();
        
        for (Integer aVersion : version)
            text.append("_").append(aVersion);
        
        return text.toString();
    }

    /**
     * Converts the version into a readable string like 1.3.7253
     * @return text view of the version
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        final int len = version.size();

        for (int i = 0; i < len; i++) {
            if (0 != i)
                sb.append('.');

            sb.append(version.get(i));
        }

        return sb.toString();
    }
}
