// Replacement of the maker's library, written from the project's calls.
package upm.commons.jdbc;

/**
 * Base interface of the DAOs built on SimpleDbDao.
 */
public interface CommonDao {
    /**
     * Releases what the DAO holds. It must work after the DAO's own pool has been closed.
     */
    void release();
}
