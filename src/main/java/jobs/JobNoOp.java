/*
 * Abstract holder for one static method whose body does nothing.
 */
package jobs;

public abstract class JobNoOp {

  public static void noOp() {
  }
}
