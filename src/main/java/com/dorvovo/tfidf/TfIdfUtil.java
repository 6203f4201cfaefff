/*
 * Scores JSON documents by summing per-word TF-IDF values, then ranks the other documents by how
 * near their sums are to one chosen document. eval tokenises, counts terms, computes
 * document-frequency idf and per-word products in that order, each step reading what the one
 * before built and adding keys to the same JSONObjects. sortDoc reads tfidfRes, which only eval
 * fills, so eval must run first.
 */
package com.dorvovo.tfidf;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class TfIdfUtil {

    /**
     * Each object is read for "content" and "filePath"; the list size is the document count used
     * in idf.
     */
    private final List<JSONObject> documents;

    private List<JSONObject> documentWords;

    private List<JSONObject> documentTfList;

    private Map<String, Double> idfMap;

    public List<JSONObject> tfidfRes;

    public TfIdfUtil(List<JSONObject> documents) {
        this.documents = documents;
    }

    public void eval() {
        splitWord();
        calTf();
        calIdf();
        calTfIdf();
    }

    private int getDocumentCount() {
        return documents.size();
    }

    private void splitWord() {
        documentWords = new ArrayList<>();

        for (JSONObject document : documents) {
            List<String> wordList = new ArrayList<>();
            // Content must not be null, since Pattern.matcher rejects null. Only single spaces
            // split words, so tabs or carriage returns stay inside a token; blank pieces from runs
            // of spaces are dropped.
            String word = splitWord(document.getString("content"));
            for (String w : word.split(" ")) {
                if (!w.trim().isEmpty()) {
                    wordList.add(w.trim());
                }
            }
            JSONObject jw = new JSONObject();
            jw.put("path", document.getString("filePath"));
            jw.put("word", wordList);
            documentWords.add(jw);
        }
    }

    private String splitWord(String content) {
        // The listed ASCII and full-width punctuation, newline and dot each become a space;
        // letters, digits, hyphen, underscore and the ASCII double quote are kept.
        String replaceRegex = "[`~!@#$%^&*()+=|{}':;,\\[\\]<>/?！￥…（）—【】‘；：”“’。，、？\n\\.]";
        Pattern p = Pattern.compile(replaceRegex);
        Matcher m = p.matcher(content);
        return m.replaceAll(" ").trim();
    }

    /**
     * Term frequency is a raw count, not divided by length: words [a, b, a] give {a=2, b=1}. The
     * map goes on the same JSONObject, so both lists share these objects.
     */
    private void calTf() {
        documentTfList = new ArrayList<>();
        for (JSONObject dw : documentWords) {
            List<String> wordList = dw.getJSONArray("word").toJavaList(String.class);
            Map<String, Integer> countMap = new HashMap<>();
            for (String word : wordList) {
                if (countMap.containsKey(word)) {
                    countMap.put(word, countMap.get(word) + 1);
                } else {
                    countMap.put(word, 1);
                }
            }
            dw.put("countMap", countMap);
            documentTfList.add(dw);
        }
    }

    private void calIdf() {
        int documentCount = getDocumentCount();

        idfMap = new HashMap<>();

        Map<String, Integer> wordAppearendMap = new HashMap<>();

        for (JSONObject dt : documentTfList) {
            // Walking the key set counts a word once per document, however often it occurs there.
            Map<String, Integer> countMap = dt.getObject("countMap", Map.class);
            for (String word : countMap.keySet()) {
                if (wordAppearendMap.containsKey(word)) {
                    wordAppearendMap.put(word, (wordAppearendMap.get(word)) + 1);
                } else {
                    wordAppearendMap.put(word, 1);
                }
            }
        }

        for (String word : wordAppearendMap.keySet()) {
            // The division is done in double. With 4 documents and a word in 1 document the
            // result is log(4/2) = log 2; a word in all 4 documents gives log(4/5), below zero.
            double idf = Math.log((double) documentCount / (wordAppearendMap.get(word) + 1));
            idfMap.put(word, idf);
        }
    }

    private List<JSONObject> calTfIdf() {
        tfidfRes = new ArrayList<>();

        for (JSONObject jo : documentTfList) {
            Map<String, Integer> docuementTfMap = jo.getObject("countMap", Map.class);
            Map<String, Double> tfIdf = new HashMap<>();
            double docTfidf = 0.0;

            for (String word : docuementTfMap.keySet()) {
                // Every word has an idf entry because both maps come from the same countMaps.
                // Example: idf log 2 (about 0.693) times count 3 gives about 2.08.
                double tfidf = idfMap.get(word) * docuementTfMap.get(word);
                if (Double.isInfinite(tfidf)) continue;
                docTfidf += tfidf;
                tfIdf.put(word, tfidf);
            }
            jo.put("tfidf", tfIdf);
            jo.put("docTfidf", docTfidf);
            tfidfRes.add(jo);
        }
        return tfidfRes;
    }

    /**
     * Pairs filePath with every other path by the absolute gap between their docTfidf sums, sorted
     * ascending: sums 4.0 and 7.5 against 5.0 give 1.0 then 2.5. An unknown filePath yields an
     * empty list.
     */
    public List<DocDiff> sortDoc(String filePath) {
        HashMap<String, Double> hmDti = new HashMap<>();
        // A path repeated in tfidfRes keeps only its last sum here.
        for (JSONObject jo : tfidfRes) {
            hmDti.put(jo.getString("path"), jo.getDouble("docTfidf"));
        }

        for (JSONObject jo : tfidfRes) {
            List<DocDiff> hmDiff = new ArrayList<>();
            String path = jo.getString("path");
            if (!path.equals(filePath)) continue;
            double docTfidf = jo.getDouble("docTfidf");

            for (Map.Entry<String, Double> entry : hmDti.entrySet()) {
                if (entry.getKey().equals(path)) continue;
                hmDiff.add(new DocDiff(entry.getKey(), Math.abs(docTfidf - entry.getValue())));
            }

            List<DocDiff> diffList = hmDiff.stream().sorted(Comparator.comparing(DocDiff::getDiff)).collect(Collectors.toList());
            return diffList;
        }
       return new ArrayList<>();
    }
}
