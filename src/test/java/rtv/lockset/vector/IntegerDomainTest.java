package rtv.lockset.vector;

/**
 * Runs the tests that IntegerDomain carries in the build.
 */
public class IntegerDomainTest extends IntegerDomain.IntegerDomainTest {
}
