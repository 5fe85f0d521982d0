/*
 * Turns a Contact into a lookup concept and keeps one CachedResolver per instance. toConcepts
 * copies the contact's code, type and code system into a Resolution.Code. It sorts the name parts
 * into primary, include, exclude and alias lists and returns them as a one-element set. The
 * registry pairs an initially empty insertion-ordered set with a resolver that returns whichever
 * resolution it meets first.
 */
package com.valravik.health.at.home;

import app.lookup.CachedResolver;
import app.lookup.Resolution;
import app.lookup.Resolver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class ConceptMapper {

    private final CachedResolver registry = createRegistry();
    ConceptMapper(){}


    private CachedResolver createRegistry() {
        Set<Resolution> resolutions = new LinkedHashSet<>();
        Resolver resolver = new FirstMatchResolver();
        return new CachedResolver(resolutions,resolver);
    }


    /**
     * Ignores code, type and level and returns the first element the set's iterator yields; on an
     * empty set Iterator.next throws NoSuchElementException.
     */
    static class FirstMatchResolver implements Resolver {

        @Override
        public Resolution resolve(Set<Resolution> resolutions, String code, String type, int level) {
            Iterator<Resolution> ri = resolutions.iterator();
            return ri.next();
        }
    }

    public static Set<Resolution> toConcepts(Contact contact) {
        Resolution.Code cc = new Resolution.Code(contact.getCode(),contact.getType(),contact.getCodeSystem());
        ArrayList<String> includes = new ArrayList<>();
        // Empty name parts are skipped, so a contact with no family or middle name gets an empty
        // include list rather than one holding empty strings.
        if (!contact.getFamilyName().isEmpty()) {
            includes.add(contact.getFamilyName());
        }
        if (!contact.getMiddleName().isEmpty()) {
            includes.add(contact.getMiddleName());
        }
        ArrayList<String> excludes = new ArrayList<>();
        if (!contact.getTitle().isEmpty()) {
            excludes.add(contact.getTitle());
        }
        ArrayList<String> aliases = new ArrayList<>();
        if (!contact.getNickname().isEmpty()) {
            aliases.add(contact.getNickname());
        }
        Resolution.CodeSets cs = new Resolution.CodeSets(contact.getGivenName(),includes, excludes, aliases);
        Resolution contactRes = new Resolution(cc,cs,contact.getNote());
        HashSet<Resolution> result = new HashSet<>();
        result.add(contactRes);
        return result;
    }

    public CachedResolver getRegistry() {
        return this.registry;
    }



}
