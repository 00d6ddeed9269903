package demo;

/**
 * Test fixture: one class of each kind that ClassBuilder.getClassKeyword tells apart,
 * with static and instance, public and private fields and methods.
 */
public class Fix {
    public static int count;
    public String name;

    static {
        // The static block yields the local class demo.Fix$1Local and the anonymous class
        // demo.Fix$1.
        class Local {}
        new Object() {};
    }

    public enum Color { RED }

    public interface Shape {}

    public abstract static class Base {}

    public class Inner {}

    public void run() {}

    private void secret() {}

    public static int twice(int x) { return 2 * x; }

    private static void hidden() {}
}
