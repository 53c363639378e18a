/*
 * Lists five naming policies as constants, with no behavior defined here.
 */
package naming;

public enum NamingPolicy {

    NO_POLICY, IDENTITY, CAMEL_CASE, PASCAL_CASE, LOWER_CASE_WITH_UNDERSCORES
}
