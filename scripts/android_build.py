#!/usr/bin/env python3
"""Unpacks the AARs copied by Maven, pins R ids from src/main/r-ids/R.java
and runs aapt to build target/resources.ap_ and the R classes."""
import glob, os, re, shutil, subprocess, zipfile

T = 'target'
FW = '/usr/share/android-framework-res/framework-res.apk'
APP = 'com.zalmenix.app'


def known_attrs():
    cache = f'{T}/framework-attrs.txt'
    if not os.path.exists(cache):
        out = subprocess.run(['aapt', 'dump', 'resources', FW], capture_output=True, text=True).stdout
        open(cache, 'w').write('\n'.join(sorted(set(re.findall(r'android:attr/(\w+)', out)))))
    return set(open(cache).read().split())


def strip_new_attrs(text, attrs):
    """aapt1 knows API 29 only: drop android: attributes it does not know."""
    old = lambda m: m.group(0) if m.group(1) in attrs else ''
    text = re.sub(r'[ \t]*<(?:attr|item)\b[^>]*name="android:(\w+)"[^>]*?(?:/>|>[^<]*</(?:attr|item)>)[ \t]*\n?', old, text)
    text = re.sub(r'\s+android:(\w+)="[^"]*"', old, text)
    return re.sub(r'<id (name="[^"]*")\s*/>', r'<item type="id" \1/>', text)


def rewrite_tree(src, dst, attrs):
    shutil.rmtree(dst, ignore_errors=True)
    shutil.copytree(src, dst)
    for f in glob.glob(f'{dst}/**/*.xml', recursive=True):
        s = open(f, encoding='utf-8').read()
        r = strip_new_attrs(s, attrs)
        if r != s:
            open(f, 'w', encoding='utf-8').write(r)


def extract_jar(z, out):
    for n in z.namelist():
        if n.endswith('/') or n.endswith('module-info.class') or re.match(r'META-INF/.*\.(SF|RSA|DSA)$', n):
            continue
        p = os.path.join(out, n)
        os.makedirs(os.path.dirname(p), exist_ok=True)
        data = z.read(n)
        if n.startswith('META-INF/services/') and os.path.exists(p):
            data = open(p, 'rb').read().rstrip(b'\n') + b'\n' + data
        open(p, 'wb').write(data)


def relink(src, dst):
    if os.path.exists(dst):
        os.remove(dst)
    os.link(src, dst)


def unpack(kind, attrs):
    """Returns (res dirs, manifest packages) of the AARs of one kind."""
    classes = f'{T}/android-classes/{kind}'
    stamp = f'{classes}/.done'
    fresh = not os.path.exists(stamp)
    if fresh:
        shutil.rmtree(classes, ignore_errors=True)
        os.makedirs(classes)
    res, pkgs = [], []
    for f in sorted(glob.glob(f'{T}/aars/{kind}/*')):
        with zipfile.ZipFile(f) as z:
            if f.endswith('.jar'):
                fresh and extract_jar(z, classes)
                continue
            d = f'{T}/aar/{os.path.basename(f)[:-4]}'
            if not os.path.isdir(d):
                z.extractall(d + '.tmp')
                if os.path.isdir(d + '.tmp/res'):
                    rewrite_tree(d + '.tmp/res', d + '.tmp/res2', attrs)
                os.rename(d + '.tmp', d)
            if fresh:
                for j in ['classes.jar'] + [n for n in z.namelist() if re.match(r'libs/.*\.jar$', n)]:
                    if os.path.exists(f'{d}/{j}'):
                        with zipfile.ZipFile(f'{d}/{j}') as cj:
                            extract_jar(cj, classes)
        if any(os.scandir(d + '/res2')) if os.path.isdir(d + '/res2') else False:
            res.append(d + '/res2')
            pkgs.append(re.search(r'package="([^"]+)"', open(d + '/AndroidManifest.xml').read()).group(1))
    open(stamp, 'w').close()
    out = f'{T}/classes' if kind == 'main' else f'{T}/test-classes'
    if fresh or not os.path.exists(f'{out}/.done'):
        shutil.copytree(classes, out, dirs_exist_ok=True, copy_function=relink)
    return res, pkgs


def defined_resources(res):
    """{type: {R field name: resource name}} of what res defines."""
    found = {}
    add = lambda t, n: found.setdefault(t, {}).__setitem__(re.sub(r'[.:-]', '_', n), n)
    for f in glob.glob(f'{res}/*/*'):
        kind = os.path.basename(os.path.dirname(f)).split('-')[0]
        if kind == 'values':
            for tag, t, n in re.findall(r'<(\w[\w-]*)\s+(?:type="(\w+)"\s+)?name="([^"]+)"', open(f, encoding='utf-8').read()):
                t = t or {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': 'styleable'}.get(tag, tag)
                if tag not in ('attr', 'item', 'public', 'enum', 'flag') or t in ('id', 'dimen'):
                    add(t, n)
        else:
            add(kind, os.path.basename(f).split('.')[0])
            if f.endswith('.xml'):
                for n in re.findall(r'@\+id/(\w+)', open(f, encoding='utf-8').read()):
                    add('id', n)
    return found


def public_xml(res, out):
    defined = defined_resources(res) if os.path.isdir(res) else {}
    lines, t = [], None
    for line in open('src/main/r-ids/R.java', encoding='utf-8'):
        m = re.search(r'class (\w+)', line)
        if m:
            t = m.group(1)
        m = re.search(r'int (\w+) = (0x[0-9a-fA-F]+)', line)
        if m and m.group(1) in defined.get(t, {}):
            lines.append(f'  <public type="{t}" name="{defined[t][m.group(1)]}" id="{m.group(2)}"/>')
            if t == 'id':
                lines.append(f'  <item type="id" name="{m.group(1)}"/>')
    os.makedirs(f'{out}/values', exist_ok=True)
    open(f'{out}/values/public.xml', 'w').write('<resources>\n' + '\n'.join(lines) + '\n</resources>\n')


def main():
    os.makedirs(T, exist_ok=True)
    attrs = known_attrs()
    res, pkgs = [], []
    for kind in ('main', 'test'):
        r, p = unpack(kind, attrs)
        res += r
        pkgs += p
    app_res = f'{T}/app-res'
    if os.path.isdir('src/main/res'):
        rewrite_tree('src/main/res', app_res, attrs)
    else:
        os.makedirs(app_res, exist_ok=True)
    public_xml(app_res, f'{T}/r-ids/res')
    manifest = f'{T}/AndroidManifest.xml'
    open(manifest, 'w').write(strip_new_attrs(open('src/main/AndroidManifest.xml', encoding='utf-8').read(), attrs))
    shutil.rmtree(f'{T}/generated-sources/r', ignore_errors=True)
    os.makedirs(f'{T}/generated-sources/r')
    extra = sorted(set(pkgs) - {APP})
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
           '-S', f'{T}/r-ids/res', '-S', app_res] + sum((['-S', r] for r in res), []) + [
           '-I', FW, '-F', f'{T}/resources.ap_', '-J', f'{T}/generated-sources/r', '--extra-packages', ':'.join(extra)]
    r = subprocess.run(cmd, stderr=subprocess.PIPE, text=True)
    open(f'{T}/aapt.log', 'w').write(r.stderr)
    print(r.stderr, end='')
    raise SystemExit(r.returncode)


main()
