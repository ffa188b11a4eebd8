/*
 * Reduces a collection of strings to one order-independent fingerprint. The items are checked,
 * sorted and fed in turn into a 128-bit Murmur3 hasher, whose hex output is returned.
 */
package cn.mirevo.crm.common.utils;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 生成唯一标志的相关工具
 * </p>
 *
 */
public final class HashUtils {
    private HashUtils() { }

    public static String hash(Collection<String> collection) {
        // Null or empty input short-circuits before any validation or hashing.
        if (CollectionUtils.isEmpty(collection)) {
            return "";
        }
        // A null or blank item throws IllegalArgumentException before anything is hashed.
        collection.stream().forEach(item ->
                Preconditions.checkArgument(StringUtils.isNotBlank(item), "item can not be null or empty"));
        // Sorting makes ["b","a"] and ["a","b"] hash alike. Duplicates are kept, so ["a","a"]
        // hashes differently from ["a"].
        collection = collection.stream().sorted().collect(Collectors.toList());
        HashFunction hashFunction = Hashing.murmur3_128();
        Hasher hasher = hashFunction.newHasher();
        for (String s : collection) {
            hasher.putString(s, StandardCharsets.UTF_8);
        }
        return hasher.hash().toString();
    }
}
