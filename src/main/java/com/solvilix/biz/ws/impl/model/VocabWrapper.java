/*
 * Wraps a Vocabulary and its optional LearnRecord and answers display questions about them. The
 * audio-name, audio-URL and phonetic-symbol methods scan the pronunciations of the first
 * interpretation. They keep the last UK and last US pronunciation found, then pick one of them by
 * the audio type stored in settings. If the setting names neither accent, or the chosen accent is
 * absent, they return an empty string or an empty list. Nothing is cached, so a settings change
 * shows up on the next call.
 */
package com.solvilix.biz.ws.impl.model;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvilix.bay.biz.words.model.Interpretation;
import com.solvilix.bay.biz.words.model.LearnRecord;
import com.solvilix.bay.biz.words.model.Pronunciation;
import com.solvilix.bay.biz.words.model.Vocabulary;
import com.solvilix.biz.common.constant.AudioType;
import com.solvilix.biz.common.utils.BdcSettingUtils;

import java.util.ArrayList;
import java.util.List;

@Keep
public class VocabWrapper {

    public Vocabulary mVocabulary;
    /**
     * May be null when no learning record exists; nothing in this class reads it.
     */
    public LearnRecord mLearnRecord;
    /**
     * Holds the application context rather than the caller's, so a long-lived wrapper does not
     * keep an Activity alive.
     */
    private Context mContext;

    public VocabWrapper(@NonNull Context context, @NonNull Vocabulary vocabulary, @Nullable LearnRecord learnRecord) {
        mContext = context.getApplicationContext();
        mVocabulary = vocabulary;
        mLearnRecord = learnRecord;
    }

    /**
     * 获取词汇音频文件名（不含url）
     *
     * @return 如有，返回，无则返回空字符串
     */
    public String getAudioName() {
        AudioType type = BdcSettingUtils.getAudioType(mContext);
        List<Interpretation> inArray = mVocabulary.getInterpretationList();
        // Only the first interpretation supplies pronunciations; an empty interpretation list
        // makes get(0) throw, so callers need at least one interpretation.
        Interpretation interpretation = inArray.get(0);
        List<Pronunciation> pronunciations = interpretation.getPronunciationList();
        Pronunciation ukPro = null, usPro = null;
        // When several pronunciations share a type, a later one overwrites an earlier one.
        for (Pronunciation pronunciation : pronunciations) {
            if (pronunciation.getType() == Pronunciation.Type.UK) {
                ukPro = pronunciation;
            } else if (pronunciation.getType() == Pronunciation.Type.US) {
                usPro = pronunciation;
            }
        }
        // Example: with the setting on US and only a UK entry present, the result is the empty
        // string, not the other accent.
        if (type == AudioType.UK && ukPro != null) {
            return ukPro.getAudio().getName();
        } else if (type == AudioType.US && usPro != null) {
            return usPro.getAudio().getName();
        } else {
            return "";
        }
    }

    /**
     * 获取词汇音频文件列表，每次访问会动态计算，现在没有缓存
     *
     * @return 返回音频下载列表
     */
    public List<String> getAudioUrls() {
        AudioType type = BdcSettingUtils.getAudioType(mContext);
        List<Interpretation> inArray = mVocabulary.getInterpretationList();
        Interpretation interpretation = inArray.get(0);
        List<Pronunciation> pronunciations = interpretation.getPronunciationList();
        Pronunciation ukPro = null, usPro = null;
        for (Pronunciation pronunciation : pronunciations) {
            if (pronunciation.getType() == Pronunciation.Type.UK) {
                ukPro = pronunciation;
            } else if (pronunciation.getType() == Pronunciation.Type.US) {
                usPro = pronunciation;
            }
        }
        if (type == AudioType.UK && ukPro != null) {
            // A new list is built so callers can modify the result without altering the
            // pronunciation's own URL list.
            return new ArrayList<>(ukPro.getAudio().getUrlList());
        } else if (type == AudioType.US && usPro != null) {
            return new ArrayList<>(usPro.getAudio().getUrlList());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 获取词汇内容
     */
    public String getContent() {
        return this.mVocabulary.getContent();
    }

    /**
     * 获取所有词意
     */
    public List<Interpretation> getDefinitions() {
        return this.mVocabulary.getInterpretationList();
    }

    /**
     * 获取单词ID
     */
    public String getIdStr() {
        return this.mVocabulary.getId();
    }

    /**
     * 获取词意总数
     */
    public int getNumSense() {
        // Counts every interpretation, whatever dictionary it comes from.
        return this.mVocabulary.getInterpretationList().size();
    }


    /**
     * 获取词汇发音（已根据设置）
     */
    public String getPronunciations() {
        AudioType type = BdcSettingUtils.getAudioType(mContext);
        List<Interpretation> inArray = mVocabulary.getInterpretationList();
        Interpretation interpretation = inArray.get(0);
        List<Pronunciation> pronunciations = interpretation.getPronunciationList();
        Pronunciation ukPro = null, usPro = null;
        for (Pronunciation pronunciation : pronunciations) {
            if (pronunciation.getType() == Pronunciation.Type.UK) {
                ukPro = pronunciation;
            } else if (pronunciation.getType() == Pronunciation.Type.US) {
                usPro = pronunciation;
            }
        }
        if (type == AudioType.UK && ukPro != null) {
            return ukPro.getPhoneticSymbol();
        } else if (type == AudioType.US && usPro != null) {
            return usPro.getPhoneticSymbol();
        } else {
            return "";
        }
    }

    /**
     * 该词是否包含柯林斯释义
     */
    public boolean hasCollinsDefn() {
        List<Interpretation> inArray = mVocabulary.getInterpretationList();
        for (Interpretation interpretation : inArray) {
            // Returns true at the first interpretation whose dictionary tag equals this literal.
            // The match is case-sensitive, and a null tag simply fails to match because the
            // literal is the receiver.
            if ("ncyli".equals(interpretation.getDictionary())) {
                return true;
            }
        }

        return false;
    }

}
