/*
 * Checks an exhibit and its assets before the mobile app uses it, and repairs what it can in place
 * by pruning bad audio captions, unsupported covers and unsupported cells. Every problem is
 * recorded as a '|'-joined message. Each call to validate builds a fresh instance and runs the
 * stages in order: audio pre-validation, structural checks on panel and cover, asset cross-checks,
 * then property spec and resource checks. A stage that finds a fatal problem throws. The top level
 * catches it, so the caller gets a result whose valid flag gives the outcome.
 */
package com.google.android.apps.cultural.content.sourcer;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.cultural.util.PropertyUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protos.micro.cultural.Asset;
import com.google.protos.micro.cultural.AssetInfo;
import com.google.protos.micro.cultural.AudioCaption;
import com.google.protos.micro.cultural.AudioCaptionEntry;
import com.google.protos.micro.cultural.Exhibit;
import com.google.protos.micro.cultural.ExhibitPanel.Cell;
import com.google.protos.micro.cultural.ExhibitPanel.Column;
import com.google.protos.micro.cultural.Metadata;
import com.google.protos.micro.cultural.TourStopInfo;
import com.google.protos.micro.cultural.mobile.ExhibitWithResource;
import com.google.protos.micro.cultural.mobile.Resource;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Sanity checks Exhibit object. */
public class ExhibitValidator {


  private static final String TAG = "ExhibitValidator";
  private static final Joiner JOINER = Joiner.on('|');
  private static final Joiner DEBUG_JOINER = Joiner.on('\n');
  private static final String COLUMN_PREFIX = "Col#";
  /**
   * Asset type codes that isSupported accepts; a cell whose asset has any other type is dropped.
   */
  private static final ImmutableSet<Integer> SUPPORTED_ASSET_TYPES =
      ImmutableSet.of(1, 7, 2);
  private static final String AUDIO = "audio";
  private static final String ASSET = "asset";
  private static final String EXHIBIT_MISSING = "exhibit";
  private static final String RESOURCE = "resource";
  private static final String PROPERTY_SPEC = "property-spec";
  private static final String TEXT_METADATA_MISSING = "text_metadata_missing";
  private static final String FATAL = "fatal";
  private static final boolean DEBUG = false;

  /**
   * Collects every message for one run, which is why each run needs its own instance.
   */
  private final ImmutableList.Builder<String> errorMessages = ImmutableList.builder();

  private ExhibitValidator() {}

  /**
   * A new instance per call keeps one exhibit's messages out of another's result.
   */
  public static ExhibitValidatorResult validate(ExhibitWithResource exhibitWithResource) {
    ExhibitValidator exhibitValidator = new ExhibitValidator();
    return exhibitValidator.internalValidate(exhibitWithResource);
  }

  /**
   * Non-static, so only a validator instance can build it; valid stays true even when non-fatal
   * messages were recorded.
   */
  public class ExhibitValidatorResult {
    /** True if the resource is valid. */
    public final boolean valid;

    /** Error messages collected during validation. */
    public final ImmutableList<String> validationErrorMessages;

    private ExhibitValidatorResult(boolean valid, ImmutableList<String> validationErrorMessages) {
      this.valid = valid;
      this.validationErrorMessages = validationErrorMessages;
    }

    /**
     * Puts one message per line, e.g. messages "a" and "b" give "a\nb".
     */
    public String getDebugErrorMessage() {
      return DEBUG_JOINER.join(validationErrorMessages);
    }
  }

  public ExhibitValidatorResult internalValidate(ExhibitWithResource exhibitWithResource) {

    ExhibitValidatorResult result;
    try {

      Exhibit exhibit = exhibitWithResource.getExhibit();

      // Runs first so that audio entries pointing at absent assets are pruned here and not
      // reported as missing by the fatal asset check below.
      exhibit = preValidate(exhibit, exhibitWithResource.getAssetList());
      exhibit = validate(exhibit);
      // Stores the repaired exhibit back on the wrapper.
      exhibitWithResource.setExhibit(exhibit);

      // Runs only after the structural checks pass, because it walks the panel's columns.
      validate(exhibit, exhibitWithResource.getAssetList());

      validatePropertySpec(exhibitWithResource);
      validateResources(exhibitWithResource);
      result = new ExhibitValidatorResult(true, errorMessages.build());
    } catch (Throwable t) {
      Log.e(TAG, "Error in validating the resource", t);
      Writer stackTraceWriter = new StringWriter();
      PrintWriter pw = new PrintWriter(stackTraceWriter);
      t.printStackTrace(pw);
      addError(stackTraceWriter.toString());
      result = new ExhibitValidatorResult(false, errorMessages.build());
    }
    return result;
  }

  /**
   * Fails the whole run on the first audio resource without data; resources without audio are
   * ignored.
   */
  private void validateResources(ExhibitWithResource exhibitWithResource) {
    if (exhibitWithResource.getResourceCount() > 0) {
      for (Resource resource : exhibitWithResource.getResourceList()) {
        if (resource.hasAudio() && !resource.getAudio().hasData()) {
          addError(
              RESOURCE, AUDIO, "AudioResource.getData() == null", resource.getAudio().getId(), FATAL);
          throw new IllegalArgumentException();
        }
      }
    }
  }

  /** Mobile app requires property spec. Fail if not present */
  private void validatePropertySpec(ExhibitWithResource exhibitWithResource) {
    // On failure, check records "property-spec|exhibitWithResource.getPropertySpecCount() > 0"
    // before the throw.
    if (!check(exhibitWithResource.getPropertySpecCount() > 0, PROPERTY_SPEC,
        "exhibitWithResource.getPropertySpecCount() > 0")) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Builds an id-to-asset map; if two assets share an id, the later one wins.
   */
  private void validate(Exhibit exhibit, List<Asset> assetList) {
    Map<String, Asset> assetMap = Maps.newHashMap();
    for (Asset asset : assetList) {
      assetMap.put(asset.getId(), asset);
    }
    // Runs before the other two checks, which look up ids without a null test; that is sound only
    // once every referenced id is known to be in the map.
    checkMissingAssets(exhibit, assetMap);
    checkAudioAsset(exhibit, assetMap);
    checkSupportedAssets(exhibit, assetMap);
  }

  /**
   * For each column, clears a stop cover whose asset type is unsupported and keeps only cells with
   * supported assets; each removal adds a non-fatal message.
   */
  private void checkSupportedAssets(Exhibit exhibit, Map<String, Asset> assetMap) {
    for (Column column : exhibit.getPanel().getColumnList()) {
      if (column.hasStopInfo() && column.getStopInfo().hasCover()) {
        AssetInfo coverAssetInfo = column.getStopInfo().getCover();
        if (!isSupported(coverAssetInfo, assetMap)) {
          column.getStopInfo().clearCover();
          addError(ASSET, "Unsupported asset type");
        }
      }
      // Rebuilds the column's cells so that the survivors keep their original order.
      List<Cell> cells = column.getCellList();
      column.clearCell();
      for (Cell cell : cells) {
        if (isSupported(cell.getAsset(), assetMap)) {
          column.addCell(cell);
        } else {
          addError(ASSET, "Unsupported asset type");
        }
      }
    }
  }

  /**
   * An AssetInfo without an asset id, such as a street view cover, counts as supported; otherwise
   * the referenced asset's type must be in SUPPORTED_ASSET_TYPES.
   */
  private boolean isSupported(AssetInfo assetInfo, Map<String, Asset> assetMap) {
    boolean supported = true;
    if (assetInfo.hasAssetId()) {
      String assetId = assetInfo.getAssetId();
      Asset asset = assetMap.get(assetId);
      supported = SUPPORTED_ASSET_TYPES.contains(asset.getType());
    }
    return supported;
  }

  /**
   * Gathers every asset id referenced by the exhibit cover, stop covers, cell assets and audio
   * caption entries, then reports each id absent from the map as fatal and throws if any remain.
   */
  private void checkMissingAssets(Exhibit exhibit, Map<String, Asset> assetMap) {
    Set<String> requiredAssetIds = Sets.newHashSet();
    if (exhibit.getCoverAsset().hasAssetId()) {
      requiredAssetIds.add(exhibit.getCoverAsset().getAssetId());
    }
    for (Column column : exhibit.getPanel().getColumnList()) {
      if (column.hasStopInfo()) {
        TourStopInfo stopInfo = column.getStopInfo();
        AssetInfo coverAsset = stopInfo.getCover();
        if (coverAsset != null && coverAsset.hasAssetId()) {
          requiredAssetIds.add(coverAsset.getAssetId());
        }
      }
      for (Cell cell : column.getCellList()) {
        if (cell.hasAsset() && cell.getAsset().hasAssetId()) {
          requiredAssetIds.add(cell.getAsset().getAssetId());
        }
        for (AudioCaption audioCaption : cell.getAudioCaptionList()) {
          for (AudioCaptionEntry entry : audioCaption.getEntryList()) {
            requiredAssetIds.add(entry.getId());
          }
        }
      }
    }
    // Audio entry ids are added without a presence check, so a null id is dropped here rather than
    // reported.
    requiredAssetIds.remove(null);
    // Found ids are removed so only missing ones remain; e.g. required {a, b} with only a in the
    // map leaves {b}, records "asset|b|MISSING|fatal" and throws.
    for (Iterator<String> it = requiredAssetIds.iterator(); it.hasNext();) {
      String assetId = it.next();
      if (assetMap.containsKey(assetId)) {
        it.remove();
      } else {
        addError(ASSET, assetId, "MISSING", FATAL);
      }
    }
    if (!requiredAssetIds.isEmpty()) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * An audio entry that has no title of its own and whose asset has no text under the metadata
   * field also used for the exhibit gets an empty title and a non-fatal message.
   */
  private void checkAudioAsset(Exhibit exhibit, Map<String, Asset> assetMap) {
    for (Column column : exhibit.getPanel().getColumnList()) {
      for (Cell cell : column.getCellList()) {
        for (AudioCaption audioCaption : cell.getAudioCaptionList()) {
          for (AudioCaptionEntry entry : audioCaption.getEntryList()) {
            Asset asset = assetMap.get(entry.getId());
            if ((!entry.hasTitle() || TextUtils.isEmpty(entry.getTitle()))
                && (asset.getMetadata() == null || TextUtils.isEmpty(PropertyUtil.getTextHtml(
                    asset.getMetadata(), 3274819640417427471L)))) {
              entry.setTitle("");
              addError(ASSET, AUDIO, "entry.getTitle()==null", entry.getId());
            }
          }
        }
      }
    }
  }

  /**
   * The text metadata check only records a message. A missing panel, zero columns, a missing
   * cover, or a cover with neither asset id nor street view each record a message and throw.
   */
  private Exhibit validate(Exhibit exhibit) {
    checkTextMetadata(EXHIBIT_MISSING, exhibit.getMetadata(), 3274819640417427471L);
    if (!check(exhibit.hasPanel(), EXHIBIT_MISSING, "exhibit.hasPanel()")) {
      throw new IllegalArgumentException();
    }
    if (!check(exhibit.getPanel().getColumnCount() != 0, EXHIBIT_MISSING,
        "exhibit.getPanel().getColumnCount() == 0", FATAL)) {
      throw new IllegalArgumentException();
    }
    if (!check(exhibit.hasCoverAsset(), EXHIBIT_MISSING, "exhibit.hasCoverAsset()", FATAL)) {
      throw new IllegalArgumentException();
    }
    if (!check(exhibit.getCoverAsset().hasAssetId() || exhibit.getCoverAsset().hasStreetView(),
        EXHIBIT_MISSING, "exhibit.getCoverAsset().hasAssetId() || "
            + "exhibit.getCoverAsset().hasStreetView()", FATAL)) {
      throw new IllegalArgumentException();
    }
    // Any failure while checking columns is wrapped so it reaches internalValidate as an
    // IllegalArgumentException that carries the cause.
    try {
      for (int i = 0; i < exhibit.getPanel().getColumnList().size(); i++) {
        // The prefix, e.g. "Col#0", identifies the column in messages.
        checkColumn(COLUMN_PREFIX + i, exhibit.getPanel().getColumnList().get(i));
      }
    } catch (Throwable t) {
      throw new IllegalArgumentException(t);
    }
    return exhibit;
  }

  private void checkColumn(String msg, Column column) {
    checkAudio(msg, column);

  }

  /**
   * Walks cells, captions and entries from last to first, so removals made while checking don't
   * shift indices not yet visited; the message prefix becomes e.g. "Col#2|audio".
   */
  private void checkAudio(String msg, Column column) {
    msg = JOINER.join(msg, AUDIO);
    for (int j = column.getCellCount() - 1; j >= 0; --j) {
      Cell cell = column.getCell(j);
      for (int i = cell.getAudioCaptionCount() - 1; i >= 0; --i) {
        AudioCaption caption = cell.getAudioCaption(i);
        for (int k = caption.getEntryCount() - 1; k >= 0; --k) {
          AudioCaptionEntry entry = caption.getEntry(k);
          checkAudioCaptionEntry(caption, entry, msg);
        }
        // Runs after that caption's entries are checked, so the count it sees already reflects
        // removed id-less entries.
        checkAudioCaption(cell, caption, msg);
      }
    }
  }

  /**
   * An entry with no id or an empty id is reported and removed by rebuilding the entry list;
   * because the comparison uses equals, any entries equal to it go too.
   */
  private void checkAudioCaptionEntry(AudioCaption caption, AudioCaptionEntry entry, String msg) {
    if (!check(entry.hasId() && !TextUtils.isEmpty(entry.getId()), msg,
        "audioCaption.getEntry().getAssetId()", "MISSING")) {
      List<AudioCaptionEntry> entries = caption.getEntryList();
      caption.clearEntry();
      for (AudioCaptionEntry myEntry : entries) {
        if (!entry.equals(myEntry)) {
          caption.addEntry(myEntry);
        }
      }
    }
  }

  /**
   * Validates the audio caption. Remove from cell if no entry exists. Set to 1 entry if multiple
   * entries exists.
   *
   * @param cell containing the AudioEntry
   * @param caption to be checked for errors
   * @param msg added to error message if there is a validation error
   */
  private void checkAudioCaption(Cell cell, AudioCaption caption, String msg) {
    int entryCount = caption.getEntryCount();
    // A failed check records e.g. "Col#0|audio|audioCaption.getEntryCount()|3".
    if (!check(entryCount == 1, msg, "audioCaption.getEntryCount()", Integer.toString(entryCount))) {
      if (entryCount == 0) {
        // Rebuilds the cell's caption list without the empty caption, and without any caption
        // equal to it.
        List<AudioCaption> captions = cell.getAudioCaptionList();
        cell.clearAudioCaption();
        for (AudioCaption myCaption : captions) {
          if (!caption.equals(myCaption)) {
            cell.addAudioCaption(myCaption);
          }
        }
      } else {
        // A count can't be negative, so this branch sees two or more entries; e.g. three entries
        // leave only the first.
        Preconditions.checkArgument(entryCount > 1);
        AudioCaptionEntry entry = caption.getEntry(0);
        caption.clearEntry();
        caption.addEntry(entry);
      }
    }
  }

  /**
   * For each requested field lacking HTML text, records text_metadata_missing with the field
   * number; never throws.
   */
  private void checkTextMetadata(String msg, Metadata metadata, long... fields) {
    for (long field : fields) {
      if (!PropertyUtil.hasHtmlText(metadata, field)) {
        addError(msg, TEXT_METADATA_MISSING, Long.toString(field));
      }
    }
  }

  private Exhibit preValidate(Exhibit exhibit, List<Asset> assetList) {
    Map<String, Asset> assetMap = Maps.newHashMap();
    for (Asset asset : assetList) {
      assetMap.put(asset.getId(), asset);
    }
    preValidateAudioAsset(exhibit, assetMap);
    return exhibit;
  }

  /**
   * Ensures the audio exhibit has proper entries. Removes an entry if the duration is missing or
   * the asset is missing. Removes audio captions if there are no entries.
   */
  private void preValidateAudioAsset(Exhibit exhibit, Map<String, Asset> assetMap) {
    // Captions are walked backwards so removing caption i leaves lower indices intact.
    if (exhibit.getPanel() != null) {
      for (Column column : exhibit.getPanel().getColumnList()) {
        for (Cell cell : column.getCellList()) {
          for (int i = cell.getAudioCaptionCount() - 1; i >= 0; --i) {
            AudioCaption audioCaption = cell.getAudioCaption(i);
            for (AudioCaptionEntry audioCaptionEntry : audioCaption.getEntryList()) {
              Asset asset = assetMap.get(audioCaptionEntry.getId());
              // A missing asset and a missing audio length give different messages, but either way
              // the entry is removed by rebuilding the list without that exact object (reference
              // comparison).
              if (asset == null || !asset.hasAudioLength()) {
                if (asset == null) {
                  addError(ASSET, AUDIO, "assetMap.get(audioCaption.getEntry().getAssetId())",
                      Objects.firstNonNull(audioCaptionEntry.getId(), "NULL"), "MISSING");
                } else if (!asset.hasAudioLength()) {
                  addError(ASSET, AUDIO, "asset.hasAudioLength()", audioCaptionEntry.getId());
                }
                List<AudioCaptionEntry> entries = audioCaption.getEntryList();
                audioCaption.clearEntry();
                for (AudioCaptionEntry myAudioCaptionEntry : entries) {
                  if (audioCaptionEntry != myAudioCaptionEntry) {
                    audioCaption.addEntry(myAudioCaptionEntry);
                  }
                }
              }
            }
            // A caption left with no entries is removed, with a non-fatal message.
            if (audioCaption.getEntryCount() == 0) {
              cell.getAudioCaptionList().remove(i);
              addError(ASSET, AUDIO, "audioCaption.getEntryCount() == 0");
            }
          }
        }
      }
    }
  }

  /**
   * Returns the condition so callers can throw on false; message parts are joined with '|'.
   */
  private boolean check(boolean condition, String... messages) {
    if (!condition) {
      addError(JOINER.join(messages));
      return false;
    }
    return true;
  }

  private void addError(String... messages) {
    errorMessages.add(JOINER.join(messages));
  }

}
