package arrays;

public abstract class ArrayHelpers {

    /**
     * The only element of the array, or null when it holds none or more than one.
     */
    public static Object singleElement(Object[] array) {
        return array.length == 1 ? array[0] : null;
    }
}
