/*
 * Lists the database types known here; Postgres is the only one.
 */
package kd.bos.orm.sequence;

public enum DBType {
    Postgres
}
