/*
 * Maps phone number prefixes to countries and, within a country, to region codes, using prefix
 * trees filled from the DAO. The constructor loads every country and inserts each of its codes
 * with that code's minimum and maximum length, and detectCountry then looks a prefix up in that
 * tree. Region trees are kept per country id in a concurrent map and filled on first request.
 */
package upm.smsplatform.mobius.importer.utils;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import upm.commons.prefix.PrefixTree;
import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;
import upm.smsplatform.mobius.importer.dao.entities.Country;
import upm.smsplatform.mobius.importer.dao.entities.CountryRegion;
import upm.smsplatform.mobius.importer.dao.entities.CountryRegionCode;

public class CountryDetector {
    @Getter
    final ConcurrentHashMap<Integer, Country> countries = new ConcurrentHashMap<>();
    @Getter
    final PrefixTree<Country> countriesTree = new PrefixTree<>();
    final Map<Integer, PrefixTree<CountryRegionCode>> regionsTrees = new ConcurrentHashMap<>();
    final MobiusImporterDao dao;

    public Optional<Country> detectCountry(String prefix) {
        return countriesTree.findArea(prefix);
    }

    public CountryDetector(MobiusImporterDao dao) throws SQLException {
        this.dao = dao;
        countries.putAll(dao.getCountries());
        for (var country : countries.values()) {
            for (var code : country.getCodes()) {
                countriesTree.insertArea(code.getCode(), code.getMinLen(), code.getMaxLen(), country);
            }
        }
    }

    public Optional<CountryRegionCode> detectRegionCode(Country country, String prefix) {
        // Region trees are built lazily, once per country
        var regionsTree = regionsTrees.computeIfAbsent(country.getCountryId(), k -> {
            var regions = dao.getRegions(country.getCountryId());
            return createRegionCodeTree(regions);
        });
        return regionsTree.findArea(prefix);
    }

    private PrefixTree<CountryRegionCode> createRegionCodeTree(List<CountryRegion> regions) {
        var tree = new PrefixTree<CountryRegionCode>();
        for (var region : regions) {
            for (var code : region.getCodes()) {
                // Region codes are inserted with no length bounds, unlike country codes.
                tree.insertArea(code.getCode(), null, null, code);
            }
        }
        return tree;
    }
}
