/*
 * Holds the settings of a duty filter as a plain bean: three filter field names, each with a
 * default path, each paired with the value or values to match: a set of open types, a single doc
 * type and a set of bid project ids. The class only stores these pairs and prints them; it builds
 * no query itself.
 */
package kd.scm.bid.formplugin.bill;

import java.util.HashSet;
import java.util.Set;

/**
 * @Description 职责筛选器
 **/
public class DutyFilter {
    /**
     * Each default name can be replaced through its setter, and each name pairs with the value
     * field declared right after it.
     */
    private  String openTypeFilterName = "opentype";
    /**
     * Starts empty with initial capacity 2; the setter keeps the caller's set by reference, so
     * later changes to that set show up here.
     */
    private Set<String> openTypeSet = new HashSet<String>(2);
    private String docTypeFilterName = "bidproject.doctype";
    /**
     * Has no default, so it stays null until setDocType is called, and toString then prints
     * docType='null'.
     */
    private String docType;
    private String bidProjectIdFilterName = "bidproject.id";
    /**
     * Ids are held as Object, so values of different id types can share the set; it starts empty
     * with capacity 16.
     */
    private Set<Object> bidProjectIdSet = new HashSet<Object>(16);

    public Set<String> getOpenTypeSet() {
        return openTypeSet;
    }

    public void setOpenTypeSet(Set<String> openTypeSet) {
        this.openTypeSet = openTypeSet;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public Set<Object> getBidProjectIdSet() {
        return bidProjectIdSet;
    }

    public void setBidProjectIdSet(Set<Object> bidProjectIdSet) {
        this.bidProjectIdSet = bidProjectIdSet;
    }

    public String getOpenTypeFilterName() {
        return openTypeFilterName;
    }

    public void setOpenTypeFilterName(String openTypeFilterName) {
        this.openTypeFilterName = openTypeFilterName;
    }

    public String getDocTypeFilterName() {
        return docTypeFilterName;
    }

    public void setDocTypeFilterName(String docTypeFilterName) {
        this.docTypeFilterName = docTypeFilterName;
    }

    public String getBidProjectIdFilterName() {
        return bidProjectIdFilterName;
    }

    public void setBidProjectIdFilterName(String bidProjectIdFilterName) {
        this.bidProjectIdFilterName = bidProjectIdFilterName;
    }

    @Override
    public String toString() {
        return "DutyFilter{" +
                "openTypeFilterName='" + openTypeFilterName + '\'' +
                ", openTypeSet=" + openTypeSet +
                ", docTypeFilterName='" + docTypeFilterName + '\'' +
                ", docType='" + docType + '\'' +
                ", bidProjectIdFilterName='" + bidProjectIdFilterName + '\'' +
                ", bidProjectIdSet=" + bidProjectIdSet +
                '}';
    }
}
