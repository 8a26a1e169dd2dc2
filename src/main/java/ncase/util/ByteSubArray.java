package ncase.util;

/** A fragment of an image: a buffer whose payload starts at byte 20, its offset and size in the image, and the image's reference number. */
public class ByteSubArray
{
    private byte[] array;
    private int ptr, sz, referenceNum;

    public ByteSubArray(byte[] array, int ptr, int sz, int referenceNum)
    {
        this.array = array;
        this.ptr = ptr;
        this.sz = sz;
        this.referenceNum = referenceNum;
    }

    public byte[] getArray() { return array; }

    public int getPtr() { return ptr; }

    public int getSz() { return sz; }

    public int getReferenceNum() { return referenceNum; }
}
