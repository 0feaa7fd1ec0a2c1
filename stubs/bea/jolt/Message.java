/* Stand-in for the outside core client package bea.jolt, which cannot be had here (see README). */
package bea.jolt;

/**
 * Typed fields by name, each with its values in occurrence order.
 */
public interface Message
{
    void addShort(String name, short value);
    void addInt(String name, int value);
    void addByte(String name, byte value);
    void addFloat(String name, float value);
    void addDouble(String name, double value);
    void addString(String name, String value);
    void addMBString(String name, String value);
    void addBytes(String name, byte[] value, int length);

    /** Each get gives the value at that occurrence, or def where there is none. */
    short getShortItemDef(String name, int occurrence, short def);
    int getIntItemDef(String name, int occurrence, int def);
    byte getByteItemDef(String name, int occurrence, byte def);
    float getFloatItemDef(String name, int occurrence, float def);
    double getDoubleItemDef(String name, int occurrence, double def);
    String getStringItemDef(String name, int occurrence, String def);
    String getMBStringItemDef(String name, int occurrence, String def);
    byte[] getBytesItemDef(String name, int occurrence, byte[] def);
}
