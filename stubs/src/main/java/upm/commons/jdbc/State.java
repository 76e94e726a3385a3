// Replacement of the maker's library, written from the project's calls.
package upm.commons.jdbc;

/**
 * Life-cycle state a DAO reports through SimpleDbDao.fireStateChanged. It is informational only.
 */
public enum State {
    NotInitialyzed,
    Initialization,
    Initialized
}
