package com.quanetia.chineselistener.publicstore;

import android.content.Context;
import android.util.Pair;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps the group tree in memory, loaded from a structure file, and reads group membership
 * straight from a separate contents file on each query. Subclasses supply the streams and files.
 */
public abstract class TCFileBackedStore implements TCStore {

    /**
     * Resets the whole structure.
     */
    public void resetStore() {
        File f;
        boolean deleted;
        // Each file is retried up to 10 times, 10 ms apart. Retrying stops as soon as a delete
        // succeeds or the file is already gone.
        int deletionAttempts = 10;

        f = getStructureFileOrNull();
        if(f != null) {
            for(int i=0; i<deletionAttempts; i++) {
                if(f.delete() || !f.exists()) {
                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }

        f = getWritableContentsFileOrNull();
        if(f != null) {
            for(int i=0; i<deletionAttempts; i++) {
                if(f.delete() || !f.exists()) {
                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }

        // Reloads after deletion. A read error is ignored, which leaves the store with null root
        // and descendants.
        try {
            readStructure();
        } catch (IOException e) {
        }
    }

    /**
     * The structure is read right away. On failure the store is left without a root rather than
     * throwing.
     */
    public TCFileBackedStore(Context context, int defaultGroupType) {
        this.context = context;
        this.defaultGroupType = defaultGroupType;
        try {
            readStructure();
        } catch (IOException e) {}
    }

    /**
     * the version of the compiled contents files.
     */
    private int version = 1;
    protected int defaultGroupType;

    protected abstract long getContentsLength() throws IOException;


    /* ----------------------Private methods and statics---------------------- */

    protected Context context;

    protected int rootParentGroupID = 0;
    protected TCContentGroup root = null;
    protected HashMap<Integer, List<TCContentGroup>> rootDescendants;

    // characters which separate words/numbers in files
    protected final static byte SPACE = 32;
    protected final static byte COLON = 58;
    protected final static byte COMMA = 33;
    protected final static byte NEW_LINE = 10;
    protected final static byte TAB = 9;

    private static final String LOG_TAG = "TCFileBackedStore";

    private final static int INITIAL_ARRAY_SIZE = 10;
    private final static int ARRAY_SIZE_MULTIPLIER = 2;

    /**
     * These helpers form a growable int buffer. Callers keep their own count, double the array
     * when the count passes its length, and trim with arrayCopy. Example: the 11th ID grows 10 to
     * 20, and the 21st grows it to 40.
     */
    private final static int[] array(){
        return new int[INITIAL_ARRAY_SIZE];
    }
    private final static int[] biggerArray(int[] oldArray){
        int[] newArray = new int[oldArray.length*ARRAY_SIZE_MULTIPLIER];
        System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
        return newArray;
    }
    /**
     * sourceLength must not exceed array.length. A length of 0 gives an empty array.
     */
    private final static int[] arrayCopy(int[] array, int sourceLength){
        int[] newArray = new int[sourceLength];
        System.arraycopy(array, 0, newArray, 0, newArray.length);
        return newArray;
    }

    /* ---------------IO methods for subclasses only------------------ */
    protected abstract OutputStream openStructureOutputStream() throws IOException;
    protected abstract InputStream openStructureInputStream() throws IOException;
    protected abstract OutputStream openContentsOutputStream() throws IOException;
    protected abstract InputStream openContentsInputStream() throws IOException;
    protected abstract File getWritableContentsFileOrNull();
    protected abstract File getStructureFileOrNull();
    protected abstract void addContentsForIDs(int[] IDs, int arrayLength, List<TCAbstractContent> rtn);


    public List<TCAbstractContent> getContentsWithIDs(int[] IDs) {
        ArrayList<TCAbstractContent> rtn = new ArrayList<TCAbstractContent>();
        addContentsForIDs(IDs, IDs.length, rtn);
        return rtn;
    }

    /**
     * Structure file format: the version, then one record per group (see
     * readContentGroupWithParentGroupID). The first record is the root. Fields are cleared before
     * the file is opened, so a failed open leaves root and rootDescendants null. Returns true only
     * when reading stops at end of file. It returns false if the root record is unreadable or a
     * later record stops early.
     */
    public boolean readStructure() throws IOException {

        // make sure everything is emptied before we carry on
        rootParentGroupID = 0;
        root = null;
        rootDescendants = null;

        /*
         * ------------------structure reading-----------------------*
         */
        TCInputStream input = new TCInputStream(this.openStructureInputStream(), true);
        version = input.readEncodedInt(SPACE);

        // Placeholder root. If the first record cannot be read, this stays as the root with no
        // descendants, so getRoot() is non-null but empty.
        this.root = new TCContentGroup(defaultGroupType, 0, 0, 0, 0, null, false);
        this.rootDescendants = new HashMap<Integer, List<TCContentGroup>>();

        Pair<TCContentGroup, Integer> par = readContentGroupWithParentGroupID(input, defaultGroupType);
        if (par == null) {
            try {
                input.close();
            } catch (Exception e) {
            }
            return false;
        }

        this.root = par.first;
        // Kept so that writeStructure writes the root back with the same parent ID it was read
        // with.
        this.rootParentGroupID = par.second;

        // read in repeating structure
        boolean readingEnded = false;
        try {
            while (true) {
                par = readContentGroupWithParentGroupID(input, defaultGroupType);
                if (par == null) {
                    break;
                }

                TCContentGroup contentGroup = par.first;
                int parentID = par.second;

                // Descendants are grouped by parent ID. Within one parent, groups keep the order
                // they had in the file.
                List<TCContentGroup> descArray = this.rootDescendants.get(parentID);
                if (descArray == null) {
                    descArray = new ArrayList<TCContentGroup>();
                }

                descArray.add(contentGroup);
                this.rootDescendants.put(parentID, descArray);
            }
        } catch (EOFException e) {
            readingEnded = true;
        }

        try {
            input.close();
        } catch (IOException e) {
        }

        return readingEnded;

    }

    /**
     * Returns false without touching the file when there is no root. The root is written first
     * because readStructure treats the first record as the root. Parents are written in HashMap
     * order, so the order across parents may change between saves, but order within one parent is
     * kept.
     */
    private boolean writeStructure() throws IOException {
        if (root == null) {
            return false;
        }

        TCOutputStream out = new TCOutputStream(openStructureOutputStream(), true);
        out.writeEncodedInt(version);
        out.writeByte(SPACE);

        // write the root
        writeContentGroupWithParentGroupID(out, root, rootParentGroupID);

        // write the descendants
        for (Map.Entry<Integer, List<TCContentGroup>> entry : this.rootDescendants.entrySet()) {
            int parID = entry.getKey();
            List<TCContentGroup> groupArray = entry.getValue();
            for (TCContentGroup group : groupArray) {
                writeContentGroupWithParentGroupID(out, group, parID);
            }
        }

        out.flush();
        out.close();

        return true;
    }

    public TCContentGroup getRoot() {
        return this.root;
    }

    /**
     * Linear scan over every group. The root is checked first.
     */
    public TCContentGroup getGroupWithID(int groupID) {

        if (root != null && root.getGroupID() == groupID) {
            return root;
        }

        if (rootDescendants == null) {
            return null;
        }

        for (List<TCContentGroup> group_array : this.rootDescendants.values()) {
            for (TCContentGroup group : group_array) {
                if (group.getGroupID() == groupID) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new list, so callers may change it without touching rootDescendants. The groups
     * themselves are shared. A group with no children gives an empty list.
     */
    public List<TCContentGroup> getChildrenOfGroup(TCContentGroup group, boolean sort) {
        ArrayList<TCContentGroup> rtn = new ArrayList<TCContentGroup>();

        if (group == null) {
            return rtn;
        }

        List<TCContentGroup> list = this.rootDescendants.get(group.getGroupID());
        if (list == null) {
            return rtn;
        }

        rtn.addAll(list);

        if (sort) {
            // Orders by behaviour ascending, then by name using String.compareTo, which is
            // case-sensitive.
            Collections.sort(rtn, new Comparator<TCContentGroup>() {
                @Override
                public int compare(TCContentGroup lhs, TCContentGroup rhs) {
                    int behaviourCompare = lhs.getBehaviour();
                    int behaviourCompare2 = rhs.getBehaviour();

                    if (behaviourCompare == behaviourCompare2) {
                        return lhs.getName().compareTo(rhs.getName());
                    } else if (behaviourCompare > behaviourCompare2) {
                        return 1;
                    } else if (behaviourCompare < behaviourCompare2) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        return rtn;
    }

    public List<TCContentGroup> getDescendantsOfGroup(TCContentGroup group, int ... behaviourTypes) {
        // Sorts the caller's array in place, since binarySearch below needs sorted input. An
        // explicitly passed array is left reordered.
        Arrays.sort(behaviourTypes);
        return getDescendantsOfGroupWithSortedBehaviours(group, behaviourTypes);
    }

    /**
     * Only groups with behaviour 0 are descended into. Any other group yields an empty list. The
     * walk is depth first: a matching child comes before its own descendants, and children are not
     * sorted. Parent links must not form a cycle, or this recursion never ends.
     */
    private List<TCContentGroup> getDescendantsOfGroupWithSortedBehaviours(TCContentGroup group, int ... behaviourTypes) {
        List<TCContentGroup> rtn = new ArrayList<TCContentGroup>();

        if (group.getBehaviour() != TCContentGroup.BEHAVIOUR_FOLDER) {
            return rtn;
        }

        List<TCContentGroup> subGroups = this.getChildrenOfGroup(group, false);
        for (TCContentGroup subGroup : subGroups) {
            if (Arrays.binarySearch(behaviourTypes, subGroup.getBehaviour()) > -1) {
                rtn.add(subGroup);
            }
            List<TCContentGroup> subRtn = getDescendantsOfGroupWithSortedBehaviours(subGroup, behaviourTypes);
            rtn.addAll(subRtn);
        }

        return rtn;
    }

    /**
     * For a folder (behaviour 0), collects IDs from every descendant with behaviour 1 or 2.
     * Otherwise it collects from the group itself. IDs are not deduplicated: content in two
     * collected groups appears twice. Any IOException discards partial results and returns an
     * empty array.
     */
    public int[] getContentIDsInGroupAndItsDescendants(TCContentGroup group) {

        if (group == null) {
            return new int[0];
        }

        List<TCContentGroup> groups = new ArrayList<TCContentGroup>();

        if (group.getBehaviour() == TCContentGroup.BEHAVIOUR_FOLDER) {
            groups.addAll(getDescendantsOfGroup(group, TCContentGroup.BEHAVIOUR_LIST, TCContentGroup.BEHAVIOUR_DEFAULT_LIST));
        } else {
            groups.add(group);
        }

        if (groups.size() == 0) {
            return new int[0];
        }

        int[] rtn = array();
        int rtnI = 0;
        int rtnLen = rtn.length;

        /*
         * ---------------------------------------------------------
         * Seek the contents file with groupIDs.this contents
         * File should be read only here
         * --------------------------------------------------------
         */
        TCInputStream input = null;
        try {
            input = new TCInputStream(this.openContentsInputStream(), true);
            // get file length
            int contentsLen = (int) this.getContentsLength();

            // find each group's information and add the word ids
            for (TCContentGroup tgroup : groups) {
                boolean seekResult = TCFileUtils.seekEncodedIntInInputStream(tgroup.getGroupID(), input, SPACE, NEW_LINE, 2, contentsLen);
                if (seekResult) {
                    try {
                        input.readEncodedInt(SPACE); // burn the space
                        int wordID;
                        while (true) {

                            wordID = input.readEncodedInt(SPACE);
                            if (wordID < 0) {
                                break;
                            }

                            // The count is bumped before the write, so the doubling triggers
                            // exactly when the next slot would fall past the end.
                            rtnI++;
                            if (rtnI > rtnLen) {
                                rtn = biggerArray(rtn);
                                rtnLen = rtn.length; // update
                            }
                            rtn[rtnI - 1] = wordID;
                        }
                    } catch (EOFException e) {
                    }
                }
                input.reset();
            }
        } catch (IOException e) {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e2) {
                }
            }
            return new int[0];
        }

        try {
            input.close();
        } catch (Exception e) {
        }

        return arrayCopy(rtn, rtnI);
    }

    /**
     * Returns null for a null group or an I/O error. Returns an empty list for a folder (behaviour
     * 0) or a group with no line in the contents file.
     */
    public List<TCAbstractContent> getContentsOfGroup(TCContentGroup group) {
        if (group == null) {
            return null;
        }

        ArrayList<TCAbstractContent> rtn = new ArrayList<TCAbstractContent>();
        if (group.getBehaviour() == TCContentGroup.BEHAVIOUR_FOLDER) {
            return rtn;
        }

        /*
         * ---------------------------------------------------------
         * Seek the contents file with groupIDs.this contents
         * File should be read only here
         * --------------------------------------------------------
         */
        TCInputStream input = null;
        try {
            input = new TCInputStream(this.openContentsInputStream(), true);
            // get file length
            int contentsLen = (int) this.getContentsLength();
            boolean seekResult = TCFileUtils.seekEncodedIntInInputStream(group.getGroupID(), input, SPACE, NEW_LINE, 2, contentsLen);
            if (seekResult) {
                int[] wordIDs = array();
                int wordIDI = 0;
                int wordIDLen = wordIDs.length;
                try {
                    input.readEncodedInt(SPACE); // burn the space
                    int wordID;
                    while (true) {

                        wordID = input.readEncodedInt(SPACE);
                        if (wordID < 0) {
                            break;
                        }

                        wordIDI++;
                        if (wordIDI > wordIDLen) {
                            wordIDs = biggerArray(wordIDs);
                            wordIDLen = wordIDs.length; // update
                        }
                        wordIDs[wordIDI - 1] = wordID;
                    }
                } catch (EOFException e) {
                }

                // Only the first wordIDI entries are used. The rest of the buffer is unused
                // capacity.
                addContentsForIDs(wordIDs, wordIDI, rtn);
            }
        } catch (IOException e) {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e2) {
                }
            }
            return null;
        }

        try {
            input.close();
        } catch (Exception e) {
        }

        return rtn;
    }

    /**
     * A group with no parent adds null to the set. Groups that share a parent add it only once.
     */
    public Set<TCContentGroup> getParentsOfGroups(List<TCContentGroup> groups) {
        Set<TCContentGroup> rtn = new HashSet<TCContentGroup>();
        for (TCContentGroup group : groups) {
            rtn.add(getParentOfGroup(group));
        }
        return rtn;
    }

    /**
     * Matches with List.contains, so it uses equals. Returns null for the root, an unknown group,
     * or a parent ID that has no group.
     */
    public TCContentGroup getParentOfGroup(TCContentGroup group) {
        for (Map.Entry<Integer, List<TCContentGroup>> entry : this.rootDescendants.entrySet()) {
            if (entry.getValue().contains(group)) {
                return this.getGroupWithID(entry.getKey());
            }
        }
        return null;
    }

    /**
     * Moves group so it has exactly one parent. It is added to the target's list and removed from
     * every other list. A group equal to its parent is rejected. With save false, only memory
     * changes.
     */
    public boolean assignGroupToParent(TCContentGroup group, TCContentGroup parentGroup, boolean save) {
        if (group.equals(parentGroup)) {
            return false;
        }

        boolean groupDidBelongToParent = false;
        boolean parentExisted = false;
        int assignID = parentGroup.getGroupID();
        Set<Map.Entry<Integer, List<TCContentGroup>>> entrySet = this.rootDescendants.entrySet();
        // we can't just look for the key assignID because groups can only have one parent so we have to find the group
        // and remove it from any previous parents.
        for (Map.Entry<Integer, List<TCContentGroup>> entry : entrySet) {
            List<TCContentGroup> list = entry.getValue();
            // The Integer key is unboxed here, so IDs are compared by value.
            if (entry.getKey() == assignID) {
                // this will be the correct list regardless
                parentExisted = true;
                // make sure it doesn't have it yet
                if (!groupDidBelongToParent && !list.contains(group)) {
                    list.add(group);
                    // our work here is done
                    groupDidBelongToParent = true;
                }
            } else {
                // if the group was to be assigned to another parent in a previous state, we would have already
                // removed it so there is no need for "else if"
                if (list.contains(group)) {
                    list.remove(group);
                }
            }
        }

        // The new list is added after the loop, because putting into the map while iterating its
        // entry set would throw ConcurrentModificationException.
        if (!parentExisted) {
            List<TCContentGroup> newArray = new ArrayList<TCContentGroup>();
            newArray.add(group);
            this.rootDescendants.put(assignID, newArray);
        }

        if (save) {
            try {
                return writeStructure();
            } catch (IOException e) {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Converts each group's content list into an array of word IDs. A null map gives an empty
     * result. Groups with a null key or no contents are left out. Duplicate contents are kept.
     * Example: 3 contents give an int[3].
     */
    private HashMap<Integer, int[]> IDHashMapFromAssignments(HashMap<TCContentGroup, List<TCAbstractContent>> assignments) {
        HashMap<Integer, int[]> idHash = new HashMap<Integer, int[]>();
        if (assignments != null) {
            int[] tempArray;
            int tempArrayIndex;
            int tempArrayLen;
            for (Map.Entry<TCContentGroup, List<TCAbstractContent>> entry : assignments.entrySet()) {
                tempArray = array();
                tempArrayIndex = 0;
                tempArrayLen = tempArray.length;

                for (TCAbstractContent content : entry.getValue()) {
                    tempArrayIndex++;
                    if (tempArrayIndex > tempArrayLen) {
                        tempArray = biggerArray(tempArray);
                        tempArrayLen = tempArray.length; // update
                    }
                    tempArray[tempArrayIndex - 1] = content.wordID;
                }

                if(tempArrayIndex > 0) {
                    TCContentGroup group = entry.getKey();
                    if(group != null) {
                        idHash.put(group.getGroupID(), arrayCopy(tempArray, tempArrayIndex));
                    }
                }
            }
        }

        return idHash;
    }

    /**
     * WARNING: it is assumed you are already in the contents file.
     */
    private void writeContentGroupWithContents(TCOutputStream out, int groupID, int[] contents) throws IOException {
        // Line format: group ID, SPACE, then each ID followed by SPACE, then NEW_LINE. An empty
        // array still writes "ID SPACE NEW_LINE".
        out.writeEncodedInt(groupID);
        out.writeByte(SPACE);
        for (int i : contents) {
            out.writeEncodedInt(i);
            out.writeByte(SPACE);
        }
        out.writeByte(NEW_LINE);
    }

    /**
     * The first direct child of the root with behaviour 2, or null if there is none.
     */
    public TCContentGroup getDefaultList() {
        if (this.root == null) {
            return null;
        }

        List<TCContentGroup> groups = this.getChildrenOfGroup(this.root, false);
        for (TCContentGroup group : groups) {
            if (group.getBehaviour() == TCContentGroup.BEHAVIOUR_DEFAULT_LIST) {
                return group;
            }
        }
        return null;
    }

    /**
     * Scans the whole contents file once. A group is added once per matching ID, so a group
     * holding two queried IDs appears twice. Groups missing from the structure are skipped. Any
     * I/O error, including end of file, ends the scan and returns what was found so far.
     */
    public ArrayList<TCContentGroup> getGroupsContainingContents(List<TCAbstractContent> contents,
                                                                 boolean includeDefaultList) {
        // get the default list ID if needed
        int defaultListID = -1;
        // -1 can never be filtered out, because a negative group ID ends the loop before this
        // comparison.
        if (!includeDefaultList) {
            TCContentGroup defaultList = getDefaultList();
            if (defaultList != null) {
                defaultListID = defaultList.getGroupID();
            }
        }

        ArrayList<TCContentGroup> rtn = new ArrayList<TCContentGroup>();
        TCInputStream contentsInput = null;
        try {
            // sort query list
            int[] idsToFind = TCAbstractContent.wordIDsInList(contents);
            // Sorted because each word read from the file is looked up with binarySearch.
            Arrays.sort(idsToFind);
            // open input
            contentsInput = new TCInputStream(this.openContentsInputStream(), true);
            int readInt;
            contentsInput.readEncodedInt(SPACE); // skip the version
            while (true) {
                // before starting this loop, readEncodedInt is a group ID
                readInt = contentsInput.readEncodedInt(SPACE);
                // check if it's negative
                if (readInt < 0) {
                    break;
                }

                // this is a group ID. we have to see if this is a group we are looking for
                if (!includeDefaultList && readInt == defaultListID) {
                    // this is a default list and we want to filter it. burn it.
                    while (true) {
                        int tempBurn = contentsInput.readEncodedInt(SPACE);
                        if (tempBurn < 0) {
                            break;
                        }
                    }
                    continue;
                }

                // if we haven't broken yet it means readInt is a group ID and it's worth checking
                // begin checking.
                while (true) {
                    int nextWordID = contentsInput.readEncodedInt(SPACE);
                    if (Arrays.binarySearch(idsToFind, nextWordID) > -1) {
                        // we found ID.
                        // add the groupID of the current file; this will be found in readInt
                        TCContentGroup acceptedGroup = getGroupWithID(readInt);
                        if (acceptedGroup != null) {
                            rtn.add(acceptedGroup);
                        }
                    } else if (nextWordID < 0) {
                        // end of this group
                        break;
                    }
                }
            }
        } catch (IOException e) {
        }

        if (contentsInput != null) {
            try {
                contentsInput.close();
            } catch (Exception e) {
            }
        }

        return rtn;
    }

    /**
     * Same scan as getGroupsContainingContents for a single ID. Here, a null from getGroupWithID
     * is added as is.
     */
    public ArrayList<TCContentGroup> getGroupsContainingContent(TCAbstractContent content, boolean includeDefaultList) {
        // get the default list ID if needed
        int defaultListID = -1;
        if (!includeDefaultList) {
            TCContentGroup defaultList = getDefaultList();
            if (defaultList != null) {
                defaultListID = defaultList.getGroupID();
            }
        }

        ArrayList<TCContentGroup> rtn = new ArrayList<TCContentGroup>();
        TCInputStream contentsInput = null;
        try {
            // get the ID we are looking for
            int queryID = content.wordID;
            // open input
            contentsInput = new TCInputStream(this.openContentsInputStream(), true);
            int readInt;
            contentsInput.readEncodedInt(SPACE); // skip the version
            while (true) {
                // before starting this loop, readEncodedInt is a group ID
                readInt = contentsInput.readEncodedInt(SPACE);
                // check if it's negative
                if (readInt < 0) {
                    break;
                }

                // this is a group ID. we have to see if this is a group we are looking for
                if (!includeDefaultList && readInt == defaultListID) {
                    // this is a default list and we want to filter it. burn it.
                    while (true) {
                        int tempBurn = contentsInput.readEncodedInt(SPACE);
                        if (tempBurn < 0) {
                            break;
                        }
                    }
                    continue;
                }

                // if we haven't broken yet it means readInt is a group ID and it's worth checking
                // begin checking.
                while (true) {
                    int nextWordID = contentsInput.readEncodedInt(SPACE);
                    if (nextWordID == queryID) {
                        rtn.add(getGroupWithID(readInt));
                    } else if (nextWordID < 0) {
                        // end of this group
                        break;
                    }
                }
            }
        } catch (IOException e) {
        }

        if (contentsInput != null) {
            try {
                contentsInput.close();
            } catch (Exception e) {
            }
        }

        return rtn;
    }


    /**
     * For each content, assigns it to every exclusive set it is not in yet, and unassigns it from
     * every other group it is in, including the default list. Null exclusiveSets removes it from
     * all groups. The contents file is scanned once per content.
     */
    public boolean assignContentsExclusively(List<TCAbstractContent> contents, List<TCContentGroup> exclusiveSets) {
        HashMap<TCContentGroup, List<TCAbstractContent>> assignments = new HashMap<TCContentGroup, List<TCAbstractContent>>();
        HashMap<TCContentGroup, List<TCAbstractContent>> unassignments = new HashMap<TCContentGroup, List<TCAbstractContent>>();

        List<TCContentGroup> groups;
        List<TCAbstractContent> tempList;
        for (TCAbstractContent content : contents) {
            groups = getGroupsContainingContent(content, true);
            if (exclusiveSets != null) {
                for (TCContentGroup group : exclusiveSets) {
                    // if this content should be assigned because it is not there now
                    if (!groups.contains(group)) {
                        tempList = assignments.get(group);
                        if (tempList == null) {
                            tempList = new ArrayList<TCAbstractContent>();
                            assignments.put(group, tempList);
                        }
                        tempList.add(content);
                    }
                }
            }
            for (TCContentGroup group : groups) {
                if (exclusiveSets == null || !exclusiveSets.contains(group)) {
                    tempList = unassignments.get(group);
                    if (tempList == null) {
                        tempList = new ArrayList<TCAbstractContent>();
                        unassignments.put(group, tempList);
                    }
                    tempList.add(content);
                }
            }
        }

        return assignContents(assignments, unassignments);
    }

    /**
     * Rewrites the whole contents file in one pass into a temp file, then puts it in place of the
     * writable contents file. The old file is read group by group, and new groups are inserted
     * before the first existing group with a larger ID, so groups stay in ascending ID order only
     * if the old file already was. Example: old line "5 1 2 3", unassign {2}, assign {3,4}. It
     * writes 1, skips 2 (removed) and 3 (it will be appended), then appends 3 and 4, giving "5 1 3
     * 4" and a summary count of 3. When the temp file can't be written whole, the old file stays
     * and false is returned.
     */
    public boolean assignContents(HashMap<TCContentGroup, List<TCAbstractContent>> assignments,
                                  HashMap<TCContentGroup, List<TCAbstractContent>> unassignments) {

        if (assignments == null && unassignments == null) {
            return false;
        }

        // convert assignments to IDs
        HashMap<Integer, int[]> assignments_IDs = IDHashMapFromAssignments(assignments);
        HashMap<Integer, int[]> unassignments_IDs = IDHashMapFromAssignments(unassignments);

        Integer groupID;
        int[] tempIDs;

        Set<Integer> assignSets = new TreeSet<Integer>(assignments_IDs.keySet());
        Set<Integer> unassignSets = new TreeSet<Integer>(unassignments_IDs.keySet());
        HashMap<Integer, Integer> changes = new HashMap<Integer, Integer>();

        /*
         * --------------------------------------------------------- 1.
         * Open output contents file. 2. Open original contents file. 3.
         * Iterate over groups and perform. 4. If an assign set has sets before the current group ID, dump those sets from
         * the assignment sets 5. close the files.
         * --------------------------------------------------------
         */
        int[] foundIDs;
        int foundIDI;

        // The temp file lives in the app's private "private" directory, so the old contents file
        // can still be read while the new one is written.
        File outputFile = new File(this.context.getDir("private", Context.MODE_PRIVATE), "contents.temp");
        TCOutputStream output = null;
        TCInputStream built = null;
        boolean written = false;
        try {
            output = new TCOutputStream(new FileOutputStream(outputFile), true);

            try {
                built = new TCInputStream(this.openContentsInputStream(), true);
            } catch (Exception e) {
            }

            // The version burned from the old file is not copied; this store's own version is
            // written instead.
            output.writeEncodedInt(version);
            output.writeByte(TCFileBackedStore.SPACE);

            int readInt;
            List<Integer> tempContainer = new ArrayList<Integer>();

            // if built is null, the database is empty and all groups will be empty, so we can skip that part
            if (built != null) {
                try {
                    // burn the first readInt in the built file that usually has the original version
                    built.readEncodedInt(SPACE);

                    while (true) {
                        // get group ID
                        readInt = built.readEncodedInt(SPACE);
                        // add any assignments that are before this group ID
                        for (Integer set : assignSets) {
                            // assignSets is a TreeSet, so this walks IDs in ascending order and
                            // can stop at the first one that is not below the current group ID.
                            if (set < readInt) {
                                tempContainer.add(set);
                            } else {
                                break;
                            }
                        }

                        // Collected first and removed afterwards, because removing from assignSets
                        // while iterating it would throw ConcurrentModificationException.
                        for (Integer group : tempContainer) {
                            tempIDs = assignments_IDs.get(group);
                            writeContentGroupWithContents(output, group, tempIDs);
                            changes.put(group, tempIDs.length); // store change
                        }
                        // get rid of all those assignment sets
                        assignSets.removeAll(tempContainer);
                        tempContainer.clear(); // empty the container

                        groupID = readInt;
                        // see if we have any assignments or rejections within the current group
                        tempIDs = assignments_IDs.get(groupID);
                        foundIDs = unassignments_IDs.get(groupID);
                        // write the group ID first
                        output.writeEncodedInt(readInt);
                        // then a space
                        output.writeByte(TCFileBackedStore.SPACE);

                        // if there are none of these two, just copy the rest over or continue (to avoid null pointers from
                        // iterating null lists)
                        if (foundIDs == null && tempIDs == null) {
                            // this feature of if tempIDs === null means it didn't have an entry in assignments and
                            // thus requires no change

                            while (true) {
                                // An untouched group is copied byte for byte up to, but not
                                // including, its NEW_LINE. A negative byte means the end of the
                                // stream. The newline is written again below.
                                readInt = built.readByte();
                                if (readInt < 0 || readInt == TCFileBackedStore.NEW_LINE) {
                                    break;
                                }
                                output.writeByte(readInt);
                            }
                        } else {
                            // sort ID arrays for heavy binarySearching.
                            if (foundIDs != null) {
                                Arrays.sort(foundIDs);
                                // Taken out of the pending sets so this group is not written a
                                // second time, either before a later group or at the end.
                                unassignSets.remove(groupID);
                            }

                            if (tempIDs != null) {
                                Arrays.sort(tempIDs);
                                assignSets.remove(groupID);
                            }

                            int tempIDIndex = 0;
                            // now that we can search lists made from unassignments and assignments for our
                            // current group, we can begin writing
                            while (true) {

                                foundIDI = built.readEncodedInt(SPACE);
                                if (foundIDI < 0) {
                                    // we have processed everything in this group
                                    // if there are words in assignments which have not yet been added we will add them now
                                    if (tempIDs != null) {
                                        for (int tint : tempIDs) {
                                            output.writeEncodedInt(tint);
                                            output.writeByte(TCFileBackedStore.SPACE);
                                            tempIDIndex++;
                                        }
                                    }
                                    changes.put(groupID, tempIDIndex); // store change in group attribution
                                    break;
                                }
                                // write the word ID if it's not to be removed or already added
                                if ((foundIDs == null || Arrays.binarySearch(foundIDs, foundIDI) <= -1)
                                        && (tempIDs == null || Arrays.binarySearch(tempIDs, foundIDI) <= -1)) {
                                    // An ID that is also being assigned is skipped here because
                                    // the whole sorted tempIDs array is appended at the end of the
                                    // line, so it appears only once.
                                    output.writeEncodedInt(foundIDI);
                                    output.writeByte(TCFileBackedStore.SPACE);
                                    tempIDIndex++;
                                }
                            }
                        }

                        output.writeByte(TCFileBackedStore.NEW_LINE);
                    }
                } catch (EOFException e) {
                    // end of the original contents file
                }
            }

            // careful! if you are adding last you still have to do this.
            for (Integer pset : assignSets) {
                // Groups with IDs above every existing group, or every group when there was no old
                // file, are written last, in ascending order.
                tempIDs = assignments_IDs.get(pset);
                writeContentGroupWithContents(output, pset, tempIDs);
                changes.put(pset, tempIDs.length);
            }
            written = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            output.flush();
            output.close();
            built.close();
        } catch (Exception e) {
        }

        // A contents file that was not written whole is dropped, and the original one is kept.
        if (!written) {
            outputFile.delete();
            return false;
        }

        // replace the contents file with the new one
        File writableContentsFile = this.getWritableContentsFileOrNull();
        writableContentsFile.delete();
        outputFile.renameTo(writableContentsFile);

        /*
         * --------------------------------------------------------
         * 6. Update the structure file and save summary counts
         * --------------------------------------------------------
         */
        if (changes.size() > 0) {
            // save summary count changes
            TCContentGroup group;
            for (int changedGroup : changes.keySet()) {
                group = getGroupWithID(changedGroup);
                if (group == null) {
                    continue;
                }

                // Only groups still present in the structure get a new summary count, which is the
                // number of IDs written for them. The structure is saved whenever any group
                // changed, even if none of them are still found.
                group.summaryCount = changes.get(changedGroup);
            }

            try {
                this.writeStructure();
            } catch (IOException e) {
            }
        }

        return true;
    }

    /**
     * Includes the root. Returns 0 when there is no root.
     */
    public int getMaximumGroupID() {
        if (this.root == null) {
            return 0;
        }

        int max = this.root.getGroupID();
        for (Map.Entry<Integer, List<TCContentGroup>> entry : rootDescendants.entrySet()) {
            List<TCContentGroup> childList = entry.getValue();
            for (TCContentGroup child : childList) {
                int childID = child.getGroupID();
                if (childID > max) {
                    max = childID;
                }
            }
        }

        return max;
    }

    /**
     * The in-memory name changes even if the write fails.
     */
    public boolean renameGroup(TCContentGroup group, String newName) {
        group.name = newName;
        try {
            return writeStructure();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Changes memory only. A group that has children is refused, so its own entry in
     * rootDescendants, if any, is empty when removed.
     */
    private boolean removeGroupFromStructure(TCContentGroup group) {
        if (this.getChildrenOfGroup(group, false).size() > 0) {
            return false;
        }

        this.rootDescendants.remove(group.getGroupID());

        Collection<List<TCContentGroup>> values = this.rootDescendants.values();
        for (List<TCContentGroup> list : values) {
            list.remove(group);
        }

        return true;
    }

    /**
     * The root, groups not under the root, and groups with children are refused. The group is
     * removed from the structure first. Its contents can still be looked up afterwards because
     * that lookup reads the contents file by ID.
     */
    public boolean deleteGroup(TCContentGroup group) {
        if (this.root == null
                || group.equals(this.root)
                || !isGroupDescendedFrom(group, this.root)) {
            return false;
        }

        if (!removeGroupFromStructure(group)) {
            return false;
        }

        // get its connections
        List<TCAbstractContent> contents = getContentsOfGroup(group);
        // Null also covers an I/O error while reading the contents. In either case only the
        // structure is saved.
        if (contents == null || contents.size() == 0) {
            // we are done. write the new structure to file.
            try {
                return writeStructure();
            } catch (IOException e) {
                return false;
            }
        }

        // unassign that group from its contents if there were any; assignContents handles saving
        HashMap<TCContentGroup, List<TCAbstractContent>> unassignments = AssignmentHelper.manyToOne(contents, group);
        // assignContents also saves the structure, because the deleted group's ID is still in its
        // change map. The group's line stays in the contents file with no IDs.
        return this.assignContents(null, unassignments);
    }

    /**
     * Reads one record: group ID, parent ID, summary count and stored behaviour (each must be
     * non-negative), then premium (1 means true), icon index, and a name of up to 1000 ending at
     * NEW_LINE. Returns null when any checked field is missing.
     */
    public static Pair<TCContentGroup, Integer> readContentGroupWithParentGroupID(TCInputStream in, int groupType) throws IOException {

        // get the group ID
        int groupID = in.readEncodedInt(TCFileBackedStore.SPACE);
        if (groupID < 0) {
            return null;
        }

        // get the parent ID
        int parentID = in.readEncodedInt(TCFileBackedStore.SPACE);
        if (parentID < 0) {
            return null;
        }

        // get the summary count
        int summaryCount = in.readEncodedInt(TCFileBackedStore.SPACE);
        if (summaryCount < 0) {
            return null;
        }

        // get the group's stored behaviour
        int behaviour = in.readEncodedInt(TCFileBackedStore.SPACE);
        if (behaviour < 0) {
            return null;
        }

        // get the number representing a boolean value for premium
        boolean premium = in.readEncodedInt(TCFileBackedStore.SPACE) == 1;
        int iconIndex = in.readEncodedInt(TCFileBackedStore.SPACE);
        String name = in.readString(1000, TCFileBackedStore.NEW_LINE);
        if (name == null) {
            return null;
        }

        return new Pair<TCContentGroup, Integer>(new TCContentGroup(groupType, groupID, behaviour, iconIndex, summaryCount, name, premium), parentID);
    }

    /**
     * Writes fields in the order readContentGroupWithParentGroupID reads them. The name must not
     * contain NEW_LINE, because the reader stops there.
     */
    public static void writeContentGroupWithParentGroupID(TCOutputStream out, TCContentGroup group, int parentGroupID) throws IOException {
        out.writeEncodedInt(group.getGroupID());
        out.writeByte(TCFileBackedStore.SPACE);
        out.writeEncodedInt(parentGroupID);
        out.writeByte(TCFileBackedStore.SPACE);
        out.writeEncodedInt(group.getSummaryCount());
        out.writeByte(TCFileBackedStore.SPACE);
        out.writeEncodedInt(group.getBehaviour());
        out.writeByte(TCFileBackedStore.SPACE);
        out.writeEncodedInt(group.isPremium() ? 1 : 0);
        out.writeByte(TCFileBackedStore.SPACE);
        out.writeEncodedInt(group.getIconIndex());
        out.writeByte(TCFileBackedStore.SPACE);
        out.writeUTF8(group.getName());
        out.writeByte(TCFileBackedStore.NEW_LINE);
    }

    /**
     * Requires rootDescendants to be up to date.
     */
    public boolean isGroupDescendedFrom(TCContentGroup group, TCContentGroup ... possibleParents) {
        // Walks up through parents, so the group does not count as descended from itself. The walk
        // stops at the root, which has no parent.
        for (TCContentGroup parent=getParentOfGroup(group); parent != null; parent = getParentOfGroup(parent)) {
            for(TCContentGroup possible : possibleParents) {
                if(parent.equals(possible)) {
                    return true;
                }
            }
        }
        return false;
    }
}
