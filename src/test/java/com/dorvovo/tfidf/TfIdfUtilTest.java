/*
 * Builds a TF-IDF index over three small documents, evaluates it, and checks the ranking that
 * sortDoc returns for one of them.
 */
package com.dorvovo.tfidf;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TfIdfUtilTest {

    private static JSONObject doc(String path, String content) {
        JSONObject jo = new JSONObject();
        jo.put("filePath", path);
        jo.put("content", content);
        return jo;
    }

    @Test
    void sortDocRanksTheClosestDocumentFirst() {
        List<JSONObject> docs = new ArrayList<>();
        // "a" and "b" share four of their five words, while "c" shares none with either.
        docs.add(doc("a", "order item price order total"));
        docs.add(doc("b", "order item price order sum"));
        docs.add(doc("c", "user name email password login"));
        TfIdfUtil util = new TfIdfUtil(docs);
        util.eval();

        List<DocDiff> sorted = util.sortDoc("a");
        // The queried document "a" is not expected at index 0. The closest other document comes
        // first, with a smaller diff.
        assertEquals("b", sorted.get(0).getPath());
        assertEquals("c", sorted.get(1).getPath());
        assertTrue(sorted.get(0).getDiff() < sorted.get(1).getDiff());
        // A path that is not in the index yields an empty list.
        assertTrue(util.sortDoc("none").isEmpty());
    }
}
