#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

1. Links every source file of src/main/java, but those on the pom's exclusion list, into target/src-build.
2. Unpacks the AARs that maven-dependency-plugin copied: classes into target/classes (test-only AARs into
   target/test-classes), res/ into target/aar-res, rewritten where Debian's aapt 1 can't read aapt2-era syntax.
3. Builds target/framework-ext.apk once: placeholders, at their real ids, for the android.R resources of
   android-all that the API 29 framework-res.apk lacks.
4. Writes target/public-res/values/public.xml from the hand-written R.java (only for what src/main/res defines),
   links src/main/res with every AAR's res into target/aapt/resources.ap_, writes the library R classes to
   target/generated-sources/aapt, and fails if a packaged id differs from R.java.
5. Writes Robolectric's test_config.properties.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
SRC = os.path.join(ROOT, 'src', 'main', 'java')
RES = os.path.join(ROOT, 'src', 'main', 'res')
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
ASSETS = os.path.join(ROOT, 'src', 'main', 'assets')
APP_PACKAGE = 'com.example.dkchat'
R_JAVA = os.path.join(SRC, 'com', 'example', 'dkchat', 'R.java')
FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_NS = '{http://schemas.android.com/apk/res/android}'


def run(cmd, **kw):
    r = subprocess.run(cmd, capture_output=True, text=True, **kw)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('failed: ' + ' '.join(cmd[:3]) + ' ...')
    return r.stdout


# ---------------------------------------------------------------- 1. sources
def link_sources(excluded):
    out = os.path.join(TARGET, 'src-build')
    shutil.rmtree(out, ignore_errors=True)
    missing = [e for e in excluded if not os.path.exists(os.path.join(SRC, e))]
    if missing:
        sys.exit('exclusion list names files that do not exist: ' + ', '.join(missing))
    for dirpath, _, files in os.walk(SRC):
        for f in files:
            rel = os.path.relpath(os.path.join(dirpath, f), SRC)
            if rel in excluded or not f.endswith(('.kt', '.java')):
                continue
            dst = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            os.symlink(os.path.join(SRC, rel), dst)


# ---------------------------------------------------------------- 2. AARs
def aar_name(path):
    return os.path.basename(path)[:-len('.aar')]


def extract_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for n in z.namelist():
            if n.endswith('/') or n in ('META-INF/MANIFEST.MF', 'module-info.class') \
                    or n.startswith('META-INF/versions/') or n.endswith('module-info.class'):
                continue
            if n.startswith('META-INF/') and not n.endswith('.kotlin_module') \
                    and not n.startswith('META-INF/services/'):
                continue
            p = os.path.join(dest, n)
            os.makedirs(os.path.dirname(p), exist_ok=True)
            with open(p, 'wb') as f:
                f.write(z.read(n))


AAPT2_ID = re.compile(r'<id\s+name="([^"]+)"\s*/>')
AAPT2_ID2 = re.compile(r'<id\s+name="([^"]+)"\s*>\s*</id>')
PERCENT_DIMEN = re.compile(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>')


def rewrite_values(text):
    text = AAPT2_ID.sub(r'<item type="id" name="\1"/>', text)
    text = AAPT2_ID2.sub(r'<item type="id" name="\1"/>', text)
    text = PERCENT_DIMEN.sub(r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    # format= on <attr name="android:..."> inside declare-styleable
    def android_attr(m):
        tag = m.group(0)
        return re.sub(r'\s+format="[^"]*"', '', tag) if 'name="android:' in tag else tag

    def styleable(m):
        return re.sub(r'<attr\b[^>]*>', android_attr, m.group(0))
    text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
    text = re.sub(r'<overlayable.*?</overlayable>', '', text, flags=re.S)
    text = re.sub(r'<staging-public-group.*?</staging-public-group>', '', text, flags=re.S)
    return text


def collect_macros(res_dir):
    macros = {}
    vdir = os.path.join(res_dir, 'values')
    if not os.path.isdir(vdir):
        return macros
    for f in os.listdir(vdir):
        if f.endswith('.xml'):
            text = open(os.path.join(vdir, f), encoding='utf-8').read()
            for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', text, re.S):
                macros[m.group(1)] = m.group(2).strip()
    return macros


def inline_macros(text, macros):
    if not macros:
        return text
    for _ in range(10):
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    return re.sub(r'\s*<macro\s+name="[^"]+"\s*>.*?</macro>', '', text, flags=re.S)


def prepare_aars():
    out_res = os.path.join(TARGET, 'aar-res')
    main = sorted(os.listdir(os.path.join(TARGET, 'aar', 'main'))) if os.path.isdir(os.path.join(TARGET, 'aar', 'main')) else []
    test = sorted(os.listdir(os.path.join(TARGET, 'aar', 'test'))) if os.path.isdir(os.path.join(TARGET, 'aar', 'test')) else []
    test_only = [t for t in test if t not in main]
    stamp_dir = os.path.join(TARGET, 'aar-stamps')
    os.makedirs(stamp_dir, exist_ok=True)
    packages = []
    res_dirs = []
    for kind, names in (('main', main), ('test', test_only)):
        for name in names:
            if not name.endswith('.aar'):
                continue
            path = os.path.join(TARGET, 'aar', kind, name)
            base = aar_name(path)
            classes_out = os.path.join(TARGET, 'classes' if kind == 'main' else 'test-classes')
            stamp = os.path.join(stamp_dir, base + '.' + kind)
            with zipfile.ZipFile(path) as z:
                names_in = z.namelist()
                if not os.path.exists(stamp) or not os.path.isdir(classes_out):
                    for n in names_in:
                        if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                            extract_jar(z.read(n), classes_out)
                    open(stamp, 'w').close()
                if kind != 'main':
                    continue
                manifest = ET.fromstring(z.read('AndroidManifest.xml'))
                pkg = manifest.get('package')
                has_res = any(n.startswith('res/') and not n.endswith('/') for n in names_in)
                if pkg:
                    packages.append(pkg)
                if not has_res:
                    continue
                rdir = os.path.join(out_res, base, 'res')
                if not os.path.isdir(rdir):
                    for n in names_in:
                        if n.startswith('res/') and not n.endswith('/'):
                            p = os.path.join(out_res, base, n)
                            os.makedirs(os.path.dirname(p), exist_ok=True)
                            with open(p, 'wb') as f:
                                f.write(z.read(n))
                    fix_aar_res(rdir, z.read('R.txt').decode() if 'R.txt' in names_in else '')
                res_dirs.append(rdir)
    return packages, res_dirs


def fix_aar_res(rdir, rtxt):
    macros = collect_macros(rdir)
    for sub in os.listdir(rdir):
        d = os.path.join(rdir, sub)
        for f in os.listdir(d):
            if not f.endswith('.xml'):
                continue
            p = os.path.join(d, f)
            text = open(p, encoding='utf-8').read()
            new = inline_macros(text, macros)
            if sub.startswith('values'):
                new = rewrite_values(new)
            if new != text:
                open(p, 'w', encoding='utf-8').write(new)
    declared = set()
    for sub in os.listdir(rdir):
        if sub.startswith('values'):
            for f in os.listdir(os.path.join(rdir, sub)):
                declared.update(re.findall(r'<item\s+(?:type="id"\s+name="([^"]+)"|name="([^"]+)"\s+type="id")', open(os.path.join(rdir, sub, f), encoding='utf-8').read()))
    declared = {a or b for a, b in declared}
    ids = sorted({l.split()[2] for l in rtxt.splitlines() if l.startswith('int id ')} - declared)
    if ids:
        os.makedirs(os.path.join(rdir, 'values'), exist_ok=True)
        with open(os.path.join(rdir, 'values', 'zz_rtxt_ids.xml'), 'w') as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
            for i in ids:
                f.write('  <item type="id" name="%s"/>\n' % i)
            f.write('</resources>\n')


# ---------------------------------------------------------------- 3. framework extension
ATTR_FORMAT = 'reference|string|color|dimension|boolean|integer|float|fraction'
FILE_TYPES = {'layout', 'anim', 'animator', 'interpolator', 'xml', 'raw', 'menu', 'transition', 'font', 'mipmap'}


def framework_ext():
    out = os.path.join(TARGET, 'framework-ext.apk')
    if os.path.exists(out):
        return out
    jars = [f for f in os.listdir(os.path.join(TARGET, 'android-all')) if f.endswith('.jar')]
    jar = os.path.join(TARGET, 'android-all', jars[0])
    with zipfile.ZipFile(jar) as z:
        classes = sorted(n[:-6].replace('/', '.') for n in z.namelist()
                         if re.fullmatch(r'android/R\$[a-z_]+\.class', n))
    text = run(['javap', '-constants', '-cp', jar] + classes)
    wanted = {}
    current = None
    for line in text.splitlines():
        m = re.match(r'public final class android\.R\$(\w+)', line)
        if m:
            current = m.group(1)
            continue
        m = re.match(r'\s*public static final int (\w+) = (-?\d+);', line)
        if m and current not in ('styleable',):
            wanted[(current, m.group(1))] = int(m.group(2)) & 0xffffffff
    have = set()
    for line in run(['aapt', 'dump', 'resources', FRAMEWORK_RES]).splitlines():
        m = re.match(r'\s*spec resource (0x[0-9a-f]+) android:(\w+)/(\S+): flags=0x4', line)
        if m:
            have.add(int(m.group(1), 16))
    work = os.path.join(TARGET, 'framework-ext')
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(os.path.join(work, 'res', 'values'))
    values, public = [], []
    for (typ, field), rid in sorted(wanted.items(), key=lambda kv: kv[1]):
        if rid in have:
            continue
        name = field.replace('_', '.') if typ == 'style' else field
        if typ == 'attr':
            values.append('<attr name="%s" format="%s"/>' % (name, ATTR_FORMAT))
        elif typ == 'id':
            values.append('<item type="id" name="%s"/>' % name)
        elif typ == 'color':
            values.append('<color name="%s">#ff000000</color>' % name)
        elif typ == 'dimen':
            values.append('<dimen name="%s">0dp</dimen>' % name)
        elif typ == 'string':
            values.append('<string name="%s">%s</string>' % (name, name))
        elif typ == 'style':
            values.append('<style name="%s" parent=""/>' % name)
        elif typ == 'integer':
            values.append('<integer name="%s">0</integer>' % name)
        elif typ == 'bool':
            values.append('<bool name="%s">false</bool>' % name)
        elif typ == 'drawable':
            values.append('<drawable name="%s">#00000000</drawable>' % name)
        elif typ == 'array':
            values.append('<array name="%s"/>' % name)
        elif typ == 'plurals':
            values.append('<plurals name="%s"><item quantity="other">x</item></plurals>' % name)
        elif typ == 'fraction':
            values.append('<fraction name="%s">0%%</fraction>' % name)
        elif typ in FILE_TYPES:
            d = os.path.join(work, 'res', typ)
            os.makedirs(d, exist_ok=True)
            body = {'layout': '<View xmlns:android="http://schemas.android.com/apk/res/android"/>',
                    'anim': '<alpha xmlns:android="http://schemas.android.com/apk/res/android"/>',
                    'animator': '<objectAnimator xmlns:android="http://schemas.android.com/apk/res/android"/>',
                    'interpolator': '<linearInterpolator xmlns:android="http://schemas.android.com/apk/res/android"/>',
                    'menu': '<menu xmlns:android="http://schemas.android.com/apk/res/android"/>',
                    'transition': '<fade xmlns:android="http://schemas.android.com/apk/res/android"/>',
                    }.get(typ, '<x/>')
            if typ in ('raw', 'font', 'mipmap'):
                continue
            open(os.path.join(d, name + '.xml'), 'w').write(body)
        else:
            continue
        public.append('<public type="%s" name="%s" id="0x%08x"/>' % (typ, name, rid))
    with open(os.path.join(work, 'res', 'values', 'values.xml'), 'w') as f:
        f.write('<resources>\n' + '\n'.join(values) + '\n</resources>\n')
    with open(os.path.join(work, 'res', 'values', 'public.xml'), 'w') as f:
        f.write('<resources>\n' + '\n'.join(public) + '\n</resources>\n')
    with open(os.path.join(work, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    run(['aapt', 'package', '-f', '-x', '-M', os.path.join(work, 'AndroidManifest.xml'),
         '-S', os.path.join(work, 'res'), '-F', out])
    return out


# ---------------------------------------------------------------- 4. app resources
def read_r_java(path):
    ids = {}
    typ = None
    for line in open(path, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            typ = m.group(1)
            continue
        m = re.match(r'\s*public static (?:final )?int (\w+)\s*=\s*(-?(?:0x[0-9a-fA-F]+|\d+));', line)
        if m and typ:
            ids[(typ, m.group(1))] = int(m.group(2), 0) & 0xffffffff
    return ids


VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'bool': 'bool',
              'integer': 'integer', 'array': 'array', 'string-array': 'array', 'integer-array': 'array',
              'plurals': 'plurals', 'attr': 'attr', 'drawable': 'drawable', 'fraction': 'fraction'}


def defined_resources():
    """(type, R field name) of every resource src/main/res defines."""
    found = set()
    if not os.path.isdir(RES):
        return found
    for sub in os.listdir(RES):
        d = os.path.join(RES, sub)
        typ = sub.split('-')[0]
        for f in os.listdir(d):
            p = os.path.join(d, f)
            if typ == 'values':
                if f == 'public.xml':
                    continue
                for el in ET.parse(p).getroot():
                    name = el.get('name')
                    if not name:
                        continue
                    t = el.get('type') if el.tag == 'item' else VALUE_TAGS.get(el.tag)
                    if t:
                        found.add((t, name.replace('.', '_')))
            else:
                found.add((typ, f.split('.')[0]))
                if f.endswith('.xml'):
                    text = open(p, encoding='utf-8').read()
                    for m in re.finditer(r'"@\+id/([A-Za-z0-9_]+)"', text):
                        found.add(('id', m.group(1)))
    return found


def unpinnable(typ, rid):
    # aapt 1 requires attr to be the package's first type (0x01); R.java gives that type byte to anim.
    return typ != 'attr' and (rid >> 16) & 0xff == 1


def write_public(r_ids):
    d = os.path.join(TARGET, 'public-res', 'values')
    os.makedirs(d, exist_ok=True)
    defined = defined_resources()
    lines = []
    for (typ, name), rid in sorted(r_ids.items(), key=lambda kv: kv[1]):
        if (typ, name) in defined and not unpinnable(typ, rid):
            real = name.replace('_', '.') if typ == 'style' else name
            lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (typ, real, rid))
            if typ == 'id':
                # aapt 1 checks public ids before it reads the layouts' @+id
                lines.append('  <item type="id" name="%s"/>' % name)
    with open(os.path.join(d, 'public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(lines) + '\n</resources>\n')
    return os.path.dirname(d)


def link(packages, res_dirs, ext_apk, r_ids):
    gen = os.path.join(TARGET, 'generated-sources', 'aapt')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(os.path.join(TARGET, 'aapt'), exist_ok=True)
    public_dir = write_public(r_ids)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '--non-constant-id',
           '-M', MANIFEST, '-S', public_dir]
    if os.path.isdir(RES):
        cmd += ['-S', RES]
    for r in res_dirs:
        cmd += ['-S', r]
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    cmd += ['-I', ext_apk, '-I', FRAMEWORK_RES]
    extra = sorted(set(p for p in packages if p != APP_PACKAGE))
    if extra:
        cmd += ['--extra-packages', ':'.join(extra)]
    cmd += ['-J', gen, '-F', os.path.join(TARGET, 'aapt', 'resources.ap_')]
    run(cmd)
    app_r = os.path.join(gen, *APP_PACKAGE.split('.'), 'R.java')
    packed = read_r_java(app_r)
    os.remove(app_r)
    defined = defined_resources()
    wrong = ['%s.%s: R.java 0x%08x, packaged 0x%08x' % (t, n, v, packed[(t, n)])
             for (t, n), v in sorted(r_ids.items())
             if (t, n) in defined and (t, n) in packed and packed[(t, n)] != v and not unpinnable(t, v)]
    if wrong:
        sys.exit('packaged ids differ from R.java:\n  ' + '\n  '.join(wrong))
    absent = sorted('%s.%s' % k for k in r_ids if k not in packed)
    if absent:
        print('R.java names that no code uses and src/main/res does not define: %d (e.g. %s)' % (len(absent), ', '.join(absent[:8])))
    loose = sorted('%s.%s' % k for k, v in r_ids.items() if k in defined and unpinnable(k[0], v))
    if loose:
        print('defined but not at their R.java id (aapt 1 keeps type 0x01 for attr): ' + ', '.join(loose))
    # Every R.java name that the code references must be packaged under its R.java id.
    used = set()
    for dirpath, _, files in os.walk(SRC):
        for f in files:
            if f.endswith(('.kt', '.java')) and os.path.join(dirpath, f) != R_JAVA:
                text = open(os.path.join(dirpath, f), encoding='utf-8').read()
                used.update(re.findall(r'(?<![\w.])R\.(\w+)\.(\w+)', text))
    bad = sorted('%s.%s' % k for k in used if k in r_ids and packed.get(k) != r_ids[k])
    if bad:
        sys.exit('R.java names used by the code but not packaged under their R.java id: ' + ', '.join(bad))


def test_config():
    d = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % MANIFEST)
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'aapt', 'resources.ap_'))
        if os.path.isdir(ASSETS):
            f.write('android_merged_assets=%s\n' % ASSETS)
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


def main():
    excluded = set()
    for arg in sys.argv[1:]:
        excluded.update(x.strip() for x in arg.split() if x.strip())
    link_sources(excluded)
    packages, res_dirs = prepare_aars()
    ext = framework_ext()
    link(packages, res_dirs, ext, read_r_java(R_JAVA))
    test_config()


if __name__ == '__main__':
    main()
