#!/usr/bin/env bash
# remotely-agent: runs on an instance's SSH host for RemoteAgentManager. Needs bash and python3.
#   version                                   prints the agent version
#   index --dir D --out F [--format json] [--with-meta] [--with-fp] [--with-icons]
#                                             writes a JSON index of D's mods, plugins and packs to F
#   fetch --manifest M                        downloads {"files":[{"url","path","sha1"}]} and checks them
#   modpack-install --spec S                  installs {"zip","dir"}: a .mrpack or a CurseForge zip
#   extract-curseforge-manifest --manifest Z  prints the manifest.json of a CurseForge zip
#   check-zip-type --zip Z                    prints mrpack, curseforge, mod, resourcepack, datapack or unknown
set -euo pipefail
AGENT_VERSION="1.0.3"

cmd="${1:-}"
[ $# -gt 0 ] && shift
case "$cmd" in
  version) echo "$AGENT_VERSION"; exit 0 ;;
  index|fetch|modpack-install|extract-curseforge-manifest|check-zip-type) ;;
  *) echo "usage: remotely-agent version|index|fetch|modpack-install|extract-curseforge-manifest|check-zip-type ..." >&2; exit 2 ;;
esac

exec python3 - "$cmd" "$@" <<'PY'
import base64, glob, hashlib, json, os, shutil, sys, time, urllib.request, zipfile

cmd, args = sys.argv[1], sys.argv[2:]

def opt(name):
    if name not in args or args.index(name) + 1 >= len(args):
        sys.exit("missing " + name)
    return args[args.index(name) + 1]

def murmur2(data):
    # CurseForge's fingerprint: MurmurHash2, seed 1, over the bytes that are not white space.
    data = bytes(b for b in data if b not in (9, 10, 13, 32))
    m, n = 0x5BD1E995, len(data)
    h = (1 ^ n) & 0xFFFFFFFF
    i = 0
    while n - i >= 4:
        k = (int.from_bytes(data[i:i + 4], "little") * m) & 0xFFFFFFFF
        k = ((k ^ (k >> 24)) * m) & 0xFFFFFFFF
        h = ((h * m) & 0xFFFFFFFF) ^ k
        i += 4
    rest = n - i
    if rest == 3: h ^= data[i + 2] << 16
    if rest >= 2: h ^= data[i + 1] << 8
    if rest >= 1: h = ((h ^ data[i]) * m) & 0xFFFFFFFF
    h = ((h ^ (h >> 13)) * m) & 0xFFFFFFFF
    return h ^ (h >> 15)

def ivy_to_range(r):
    r = r.strip()
    if r.startswith("[") and r.endswith("]") and "," not in r:
        return r[1:-1]
    if r[:1] in "[(" and r[-1:] in "])" and "," in r:
        low, high = (s.strip() for s in r[1:-1].split(",", 1))
        parts = ([(">=" if r[0] == "[" else ">") + low] if low else []) + ([("<=" if r[-1] == "]" else "<") + high] if high else [])
        return " ".join(parts)
    return r

def authors_of(value):
    if isinstance(value, str):
        return [value]
    return [a.get("name") if isinstance(a, dict) else a for a in value or [] if not isinstance(a, dict) or a.get("name")]

def read_meta(z, kind):
    """Name, version, authors, description, Minecraft versions and icon entry, from the same
    descriptors the program reads locally."""
    names, meta, icon = set(z.namelist()), {}, None
    text = lambda n: z.read(n).decode("utf-8", "replace")
    if kind == "PLUGIN":
        for n in ("plugin.yml", "bungee.yml"):
            if n in names:
                for line in text(n).splitlines():
                    key, sep, value = line.partition(":")
                    value = value.strip().replace("'", "").replace('"', "")
                    if not sep or key != key.strip():
                        continue
                    if key in ("name", "version", "description"):
                        meta[key] = value
                    elif key in ("author", "authors"):
                        meta["authors"] = [a.strip() for a in value.strip("[]").split(",")] if value.startswith("[") else [value]
                break
    elif kind == "MOD":
        if "fabric.mod.json" in names:
            j = json.loads(text("fabric.mod.json"))
            meta.update({k: j[k] for k in ("name", "version", "description") if isinstance(j.get(k), str)})
            meta["authors"] = authors_of(j.get("authors"))
            mc = (j.get("depends") or {}).get("minecraft")
            meta["mcVersions"] = mc if isinstance(mc, str) else (json.dumps(mc, separators=(",", ":")) if mc else "Any")
            icon = j.get("icon") if isinstance(j.get("icon"), str) else None
            if icon not in names and j.get("id"):
                icon = "assets/%s/icon.png" % j["id"]
        elif "quilt.mod.json" in names:
            j = json.loads(text("quilt.mod.json"))
            loader = j.get("quilt_loader") or {}
            meta["name"] = loader.get("id") or j.get("name")
            meta["version"] = loader.get("version") or j.get("version")
            if isinstance(j.get("description"), str): meta["description"] = j["description"]
            meta["authors"] = authors_of(j.get("authors"))
            mc = next((d.get("versions") for d in loader.get("depends", []) if isinstance(d, dict) and d.get("id") == "minecraft"), None)
            meta["mcVersions"] = ", ".join(mc) if isinstance(mc, list) and mc else "Any"
            icon = j.get("icon")
            if icon not in names and loader.get("id"):
                icon = "assets/%s/icon.png" % loader["id"]
        elif "META-INF/mods.toml" in names or "META-INF/neoforge.mods.toml" in names:
            import tomllib
            t = tomllib.loads(text("META-INF/mods.toml" if "META-INF/mods.toml" in names else "META-INF/neoforge.mods.toml"))
            mod = (t.get("mods") or [{}])[0]
            if "displayName" in mod: meta["name"] = mod["displayName"]
            if mod.get("version") and mod["version"] != "${file.jarVersion}": meta["version"] = mod["version"]
            if "authors" in mod: meta["authors"] = [mod["authors"]]
            if "description" in mod: meta["description"] = mod["description"].strip()
            icon = mod.get("logoFile")
            for dep in (t.get("dependencies") or {}).get(mod.get("modId"), []):
                if dep.get("modId") == "minecraft" and "versionRange" in dep:
                    meta["mcVersions"] = ivy_to_range(dep["versionRange"])
                    break
        elif "mcmod.info" in names:
            j = json.loads(text("mcmod.info"))
            info = (j.get("modList") if isinstance(j, dict) else j) or [{}]
            info = info[0]
            meta.update({k: info[k] for k in ("name", "description", "version") if k in info})
            if "mcversion" in info: meta["mcVersions"] = info["mcversion"]
            if info.get("authorList") or info.get("author"): meta["authors"] = authors_of(info.get("authorList") or info.get("author"))
            icon = info.get("logoFile")
    else:
        if "pack.mcmeta" in names:
            description = (json.loads(text("pack.mcmeta")).get("pack") or {}).get("description")
            if isinstance(description, str): meta["description"] = description
        icon = "pack.png"
    return {k: v for k, v in meta.items() if v}, (icon if icon in names else None)

def index():
    root = opt("--dir").rstrip("/") or "/"
    folders = [("mods", "MOD"), ("plugins", "PLUGIN"), ("resourcepacks", "RESOURCE_PACK"), ("shaderpacks", "SHADER_PACK"), ("datapacks", "DATA_PACK")]
    folders += [(os.path.relpath(d, root), "DATA_PACK") for d in sorted(glob.glob(os.path.join(glob.escape(root), "*", "datapacks")))]
    resources = []
    for folder, kind in folders:
        directory = os.path.join(root, folder)
        if not os.path.isdir(directory):
            continue
        for name in sorted(os.listdir(directory)):
            path = os.path.join(directory, name)
            if not os.path.isfile(path) or not name.lower().endswith((".jar", ".zip", ".disabled")):
                continue
            with open(path, "rb") as f:
                data = f.read()
            st = os.stat(path)
            item = {"path": path, "type": kind, "fileName": name, "hash": hashlib.sha1(data).hexdigest(),
                    "size": st.st_size, "mtime": int(st.st_mtime), "enabled": 0 if name.endswith(".disabled") else 1}
            if "--with-fp" in args:
                item["murmur2"] = murmur2(data)
            if "--with-meta" in args or "--with-icons" in args:
                try:
                    with zipfile.ZipFile(path) as z:
                        meta, icon = read_meta(z, kind)
                        if "--with-meta" in args: item.update(meta)
                        if "--with-icons" in args and icon: item["iconBase64"] = base64.b64encode(z.read(icon)).decode()
                except Exception as e:
                    print("could not read %s: %s" % (path, e), file=sys.stderr)
            resources.append(item)
    out = opt("--out")
    os.makedirs(os.path.dirname(out) or ".", exist_ok=True)
    with open(out + ".tmp", "w") as f:
        json.dump({"generatedAt": int(time.time()), "instancePath": root, "resources": resources}, f)
    os.replace(out + ".tmp", out)
    print("indexed %d resources" % len(resources))

def download(url, path, sha1=None):
    os.makedirs(os.path.dirname(path) or ".", exist_ok=True)
    with urllib.request.urlopen(url, timeout=60) as response, open(path + ".part", "wb") as f:
        shutil.copyfileobj(response, f)
    with open(path + ".part", "rb") as f:
        actual = hashlib.sha1(f.read()).hexdigest()
    if sha1 and actual.lower() != sha1.lower():
        os.remove(path + ".part")
        sys.exit("sha1 mismatch for %s: expected %s, got %s" % (url, sha1, actual))
    os.replace(path + ".part", path)

def fetch():
    with open(opt("--manifest")) as f:
        files = json.load(f)["files"]
    for entry in files:
        download(entry["url"], entry["path"], entry.get("sha1"))
    print("done: %d files" % len(files))

def copy_tree(z, prefix, target):
    for name in z.namelist():
        if name.startswith(prefix + "/") and not name.endswith("/"):
            path = os.path.normpath(os.path.join(target, name[len(prefix) + 1:]))
            if not path.startswith(os.path.normpath(target) + os.sep):
                sys.exit("bad zip entry: " + name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with z.open(name) as src, open(path, "wb") as dst:
                shutil.copyfileobj(src, dst)

def modpack_install():
    with open(opt("--spec")) as f:
        spec = json.load(f)
    target = spec["dir"]
    with zipfile.ZipFile(spec["zip"]) as z:
        names = set(z.namelist())
        if "modrinth.index.json" in names:
            pack = json.loads(z.read("modrinth.index.json"))
            for entry in pack.get("files", []):
                if (entry.get("env") or {}).get("server") == "unsupported":
                    continue
                path = os.path.normpath(os.path.join(target, entry["path"]))
                if not path.startswith(os.path.normpath(target) + os.sep):
                    sys.exit("bad path: " + entry["path"])
                download(entry["downloads"][0], path, (entry.get("hashes") or {}).get("sha1"))
            copy_tree(z, "overrides", target)
            copy_tree(z, "server-overrides", target)
        elif "manifest.json" in names:
            copy_tree(z, json.loads(z.read("manifest.json")).get("overrides", "overrides"), target)
        else:
            sys.exit("not a modpack: " + spec["zip"])
    print("install complete")

def zip_type(path):
    try:
        with zipfile.ZipFile(path) as z:
            names = set(z.namelist())
    except Exception:
        return "unknown"
    if "modrinth.index.json" in names: return "mrpack"
    if "manifest.json" in names: return "curseforge"
    if names & {"fabric.mod.json", "quilt.mod.json", "META-INF/mods.toml", "META-INF/neoforge.mods.toml", "mcmod.info", "plugin.yml", "bungee.yml"}: return "mod"
    if "pack.mcmeta" in names:
        if any(n.startswith("data/") for n in names): return "datapack"
        return "resourcepack"
    return "unknown"

if cmd == "index":
    index()
elif cmd == "fetch":
    fetch()
elif cmd == "modpack-install":
    modpack_install()
elif cmd == "extract-curseforge-manifest":
    with zipfile.ZipFile(opt("--manifest")) as z:
        print(z.read("manifest.json").decode("utf-8"))
else:
    print(zip_type(opt("--zip")))
PY
