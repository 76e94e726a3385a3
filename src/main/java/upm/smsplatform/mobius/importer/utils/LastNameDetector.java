/*
 * Counts last names through the DAO: calcLastNameCount passes the list straight to
 * getLastNameCount and lets a SQLException reach the caller.
 */
package upm.smsplatform.mobius.importer.utils;

import java.sql.SQLException;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;

@Service
public class LastNameDetector {
    @Getter
    @Setter
    @Autowired
    private MobiusImporterDao dao;

    public int calcLastNameCount(ArrayList<String> data) throws SQLException {
        return dao.getLastNameCount(data);
    }
}
