package com.lansatra.common.util;

/**
 * This class contains methods that are useful when working with
 * native c program. Something that should be natural when using
 * JRockit of course.
 */
public final class NativeToolkit{

    private static final String DELIMITER="#";

    /**
     * Private constructor, no instances of this class can be created.
     */
    private NativeToolkit(){
    }

    /**
     * Treats a byte array and writes the short into
     * that array starting at the position position,
     * most significant byte first.
     */
    public static void writeShortToByteArray(short aShort,byte[] array,int position){
        // Big-endian. 0x1234 puts 0x12 at position and 0x34 at position+1. The highest index is
        // written first, so a too-short array throws before any byte changes.
        byte b;

        for(int i=0;i<2;i++){
            b=(byte)(aShort&0xFF);
            array[position+1-i]=b;

            // Sign extension from the shift does not matter, because only the low 8 bits are taken
            // each round.
            aShort>>=8;
        }
    }

    /**
     * Treats a byte array and writes the integer into
     * that array starting at the position position,
     * most significant byte first.
     */
    public static void writeIntToByteArray(int anInt,byte[] array,int position){
        byte b;
        for(int i=0;i<4;i++){
            b=(byte)(anInt&0xFF);
            array[position+3-i]=b;
            anInt>>=8;
        }
    }

    /**
     * Same big-endian layout over 8 bytes, from position to position+7.
     */
    public static void writeLongToByteArray(long aLong,byte[] array,int position){
        byte b;

        for(int i=0;i<8;i++){
            b=(byte)(aLong&0xFF);
            array[position+7-i]=b;

            aLong>>=8;
        }
    }

    /**
     * Converts this double to long bits and writes it
     * to the byte[] array
     */
    public static void writeDoubleToByteArray(double aDouble,byte[] array,
            int position){
        // doubleToLongBits collapses all NaNs to one bit pattern, so a NaN read back by
        // getDoubleFromByteArray is still NaN.
        long longBits=Double.doubleToLongBits(aDouble);

        writeLongToByteArray(longBits,array,position);
    }

    public static double getDoubleFromByteArray(byte[] array,int position){
        long longBits=getLongFromByteArray(array,position);

        return Double.longBitsToDouble(longBits);
    }

    public static long getLongFromByteArray(byte[] array,int position){
        long result=0L;
        byte b;

        for(int i=0;i<8;i++){
            result<<=8;

            b=array[position+i];
            // Masking with 0xFFL stops sign extension. Without it, byte 0x80 would set all upper
            // bits of result.
            result|=(b&0xFFL);
        }
        return result;
    }

    public static short getShortFromByteArray(byte[] array,int position){
        short result=0;
        byte b;

        for(int i=0;i<2;i++){
            result<<=8;

            b=array[position+i];
            // Masking happens in int, and the compound |= narrows back to short. Bytes 0xFF,0xFE
            // give -2.
            result|=((short)b)&0xFF;
        }
        return result;
    }

    public static int getIntFromByteArray(byte[] array,int position){
        int result=0;
        byte b;

        for(int i=0;i<4;i++){
            result<<=8;

            b=array[position+i];
            // The mask keeps negative bytes from sign-extending. Bytes 0x80,0,0,1 give
            // Integer.MIN_VALUE + 1.
            result|=(b&0xFF);
        }
        return result;
    }

    /**
     * This is a coding function used to generate
     * a string representation of a specified
     * bit mask.
     *
     * @param bitMask bitMask is an array whose elements are each 0, 1
     *                or 2.
     * @return The mask as a string of the digits 0, 1 and 2.
     */
    public static String encodeBitMaskToString(int[] bitMask){
        // {0,2,1} gives "021", and an empty array gives "". The first value outside 0..2 throws,
        // and nothing is returned.
        String encodedString=new String();

        int bit;
        for(int i=0;i<bitMask.length;i++){
            bit=bitMask[i];
            if(bit==0||bit==1||bit==2){
                encodedString+=bit;
            } else{
                throw new RuntimeException("Not a bit mask! Value at position "
                        +i+" is "+bitMask[i]);
            }
        }

        return encodedString;
    }

    /**
     * This is a decoding function used
     * to decode string representations of bit masks
     * to bit masks.
     * <p>
     * Se the encodeBitMaskToString for interpretation of bit mask.
     *
     * @param bitMaskString The String containing a mask to decode to
     *                      an integer array.
     * @return The bit mask contained in the stringrepresentation.
     * @see #encodeBitMaskToString(int[])
     */
    public static int[] decodeStringToBitMask(String bitMaskString){
        // The inverse of encodeBitMaskToString: "021" gives {0,2,1}, one element per character.
        int[] bitMask=new int[bitMaskString.length()];

        char bit;
        for(int i=0;i<bitMaskString.length();i++){
            bit=bitMaskString.charAt(i);
            if(bit=='0'){
                bitMask[i]=0;
            } else if(bit=='1'){
                bitMask[i]=1;
            } else if(bit=='2'){
                bitMask[i]=2;
            } else{
                throw new RuntimeException(
                        "String does not represent bit mask. Character was "+bit);
            }
        }

        return bitMask;
    }

}
