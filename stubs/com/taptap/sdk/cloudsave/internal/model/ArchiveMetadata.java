// Stand-in for the TapTap cloud-save SDK (its cloud and sign-in cannot be had here): an archive's
// name, summary, extra and playtime, made through its Builder.
package com.taptap.sdk.cloudsave.internal.model;

public class ArchiveMetadata {
    private final String name;
    private final String summary;
    private final String extra;
    private final long playtime;

    private ArchiveMetadata(Builder builder) {
        name = builder.name;
        summary = builder.summary;
        extra = builder.extra;
        playtime = builder.playtime;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public String getExtra() {
        return extra;
    }

    public long getPlaytime() {
        return playtime;
    }

    public static class Builder {
        private String name;
        private String summary;
        private String extra;
        private long playtime;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setSummary(String summary) {
            this.summary = summary;
            return this;
        }

        public Builder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public Builder setPlaytime(long playtime) {
            this.playtime = playtime;
            return this;
        }

        public ArchiveMetadata build() {
            return new ArchiveMetadata(this);
        }
    }
}
